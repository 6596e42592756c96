/*
 * Tests the query DSL and the store over the embedded OrientDB. OrientQuery turns a Query into a
 * WHERE/ORDER/SKIP/LIMIT suffix plus positional parameters, which the raw JSON calls and the typed
 * Pet calls both run. Databases persist between runs, so each test first deletes what it will
 * count. The typed calls map Pet to a table named after its class and keep its record id in id.
 */
package com.emc.brsue.raven.dbstore

import java.util.Date

import com.emc.brsue.raven.dbstore.QueryDSL._
import com.emc.brsue.raven.dbstore.orientdb.{OrientQuery, OrientID}
import com.emc.brsue.raven.json.JsonFormats
import net.liftweb.json.JsonDSL._
import net.liftweb.json.JsonAST.JValue
import org.junit.Assert._
import org.junit.Test

/**
 * id is None until insert; withId copies the entity with the stored record id, for example
 * Some(OrientID("#12:0")).
 */
case class Pet(name: String, age: Int, born: Date, tags: List[String] = Nil, id: Option[ID] = None) extends DBEntity[Pet] {
  override def dbName: String = Pet.dbName
  override def withId(newId: Option[ID]): Pet = copy(id = newId)
}

/**
 * The companion gives typed calls their database, "unitTest".
 */
object Pet extends DBEntityCompanion[Pet] {
  override def dbName: String = "unitTest"
}

/** The store and its query DSL over the embedded OrientDB. */
class DbStoreTest {
  private def sql(q: Query) = OrientQuery(q)

  @Test def dslRendersParameterizedSql(): Unit = {
    // Values become ? parameters in the order they appear. The left side of an and or an or is
    // wrapped in parentheses, sortBy becomes ORDER BY, and skip and limit follow.
    assertEquals((" WHERE ( age > ? ) AND name = ? ORDER BY age desc, name asc SKIP 2 LIMIT 5", Seq(3, "x")),
      sql(("age" gt 3 and "name" is "x").sortBy("age".desc, "name".asc).skip(2).limit(5)))
    assertEquals((" WHERE ( a = ? ) OR ( b <> ? )", Seq(1, 2L)), sql(("a" is 1) or ("b" isNot 2L)))
    assertEquals((" WHERE ( ( x IN [ ?, ? ] ) AND y IS NULL ) AND z IS NOT NULL", Seq("p", "q")),
      sql("x" in Seq("p", "q") and "y" is null and "z" isNot null))
    // skip without limit renders a limit of 100.
    assertEquals((" WHERE n < ? SKIP 20 LIMIT 100", Seq(1)), sql(("n" lt 1).skip(20)))
    // An empty query on the right of and is dropped, leaving the left condition without
    // parentheses.
    assertEquals((" WHERE n MATCHES ?", Seq("a.*")), sql(("n" matchRe "a.*").and(DB.query.empty)))
    val when = new Date(0)
    // Date parameters are passed as ISO-8601 UTC strings: new Date(0) becomes
    // "1970-01-01T00:00:00Z".
    assertEquals(Seq("1970-01-01T00:00:00Z"), sql("d" le when)._2)
    assertEquals(("", Nil), sql(DB.query.empty))
    // not is built by the DSL but rejected when rendered.
    try { not("a" is 1); fail() } catch { case _: UnsupportedOperationException => }
  }

  @Test def rawTablesInsertQueryUpdatePutAndDelete(): Unit = DB("rawTest") { db =>
    // Clearing the table first removes rows left by earlier runs in the persistent database.
    db.delete("animal")
    // A table that does not exist counts 0 and queries empty instead of failing.
    assertEquals(0L, db.count("missing", "a" is 1))
    assertEquals(Stream.empty, db.query("missing", "a" is 1))
    for ((n, a) <- Seq("ann" -> 3, "bob" -> 5, "cy" -> 7, "bea" -> 9)) db.insert("animal", ("name" -> n) ~ ("age" -> a))
    assertEquals(4L, db.count("animal"))
    def names(q: Query) = db.query("animal", q).map(j => (j \ "name").extract[String](JsonFormats.jsonFormats, manifest[String])).toList
    assertEquals(List("bea", "cy", "bob"), names(("age" ge 5).sortBy("age".desc)))
    // Ages 3, 5, 7 and 9 sorted ascending, skipping 1 and taking 2, give bob (5) and cy (7).
    assertEquals(List("bob", "cy"), names(DB.query.empty.sortBy("age").skip(1).limit(2)))
    assertEquals(List("bea", "bob"), names(("name" matchRe "b.*").sortBy("name")))
    assertEquals(List("ann", "bea"), names(("name" like "%a%").sortBy("name")))
    assertEquals(List("ann", "cy"), names(("age" in Seq(3, 7)).sortBy("age")))
    // The or matches ann (3), bob (5) and bea (9); excluding ann leaves 2.
    assertEquals(2L, db.count("animal", (("age" lt 6) or ("age" gt 8)) and ("name" isNot "ann")))
    db.update("animal", "name" is "cy", ("name" -> "cy") ~ ("age" -> 8))
    assertEquals(List("cy"), names("age" is 8))
    db.put("animal", "name" is "dee", ("name" -> "dee") ~ ("age" -> 1))
    // The first put inserts dee. The second finds that row and replaces its fields, so one dee
    // with age 2 remains.
    db.put("animal", "name" is "dee", ("name" -> "dee") ~ ("age" -> 2))
    assertEquals(List("dee"), names("age" is 2))
    try { db.update("animal", "name" is "nobody", "name" -> "x"); fail() } catch { case _: NoSuchElementException => }
    // age > 0 matches several rows, so put refuses with IllegalArgumentException instead of
    // choosing one.
    try { db.put("animal", "age" gt 0, "name" -> "x"); fail() } catch { case _: IllegalArgumentException => }
    // b.* removes bob and bea, which leaves ann, cy and dee, three rows.
    assertEquals(2L, db.delete("animal", "name" matchRe "b.*"))
    assertEquals(3, db.getAll("animal").size)
    // Returned JSON has OrientDB's @-fields such as @rid stripped.
    assertTrue(db.getAll("animal").forall(j => (j \ "@rid") == net.liftweb.json.JsonAST.JNothing))
    assertEquals(3L, db.delete("animal"))
  }

  @Test def andAfterOrKeepsTheOrTogether(): Unit = DB("rawTest") { db =>
    db.delete("person")
    for ((n, a) <- Seq("bob" -> 25, "carol" -> 35)) db.insert("person", ("name" -> n) ~ ("age" -> a))
    // After and, the bare "age" waits for gt 30. Only carol passing shows the bob-or-carol group
    // stays grouped as one side of the and.
    val older = db.query("person", ((("name" is "bob") or ("name" is "carol")) and "age") gt 30)
    assertEquals(List("carol"), older.map(j => (j \ "name").extract[String](JsonFormats.jsonFormats, manifest[String])).toList)
  }

  @Test def typedEntitiesKeepTheirIds(): Unit = {
    Pet.ensure()
    Pet.delete()
    val rex = Pet("rex", 4, new Date(1001), List("dog")).insert()
    val tom = Pet.insert(Pet("tom", 2, new Date(2001)))
    // Ids are OrientDB record ids of the form #cluster:position.
    assertTrue(rex.id.get.id.matches("#\\d+:\\d+"))
    assertEquals(rex, Pet.get(rex.id.get.id))
    assertEquals(2L, Pet.count)
    rex.copy(age = 5).update()
    assertEquals(5, Pet.get(rex.id.get).age)
    val kit = Pet("kit", 1, new Date(3001)).put()
    // A put on an entity that has an id replaces that record and keeps the id, so it equals the
    // original once age is set back to 1.
    assertEquals(kit, kit.copy(age = 2).put().copy(age = 1))
    // Born after 1500 ms leaves tom (2001) and kit (3001), newest first. rex (1001) is excluded.
    assertEquals(List("kit", "tom"), Pet.query(("born" gt new Date(1500)).sortBy("born".desc)).map(_.name).toList)
    // tom was inserted with age 2, and kit was put with age 2, so the count is 2.
    assertEquals(2L, Pet.count("age" is 2))
    assertEquals(1L, Pet.delete("name" is "tom"))
    Pet.delete(kit)
    assertEquals(List(rex.copy(age = 5)), Pet.getAll.toList)
    // insert refuses an entity that already has an id, and update and delete refuse one that has
    // none.
    try { rex.insert(); fail() } catch { case _: IllegalArgumentException => }
    try { Pet("x", 1, new Date()).update(); fail() } catch { case _: IllegalArgumentException => }
    try { Pet("x", 1, new Date()).delete(); fail() } catch { case _: IllegalArgumentException => }
    // kit was deleted, so loading its id finds no record.
    try { Pet.get(kit.id.get); fail() } catch { case _: NoSuchElementException => }
  }

  @Test def tablesAndDatabasesAreMadeOnceAndDroppedQuietly(): Unit = {
    // A name built from nanoTime is new on each run, so createTable reports that it made the
    // table.
    assertTrue(DB.db("tableTest").createTable("t" + System.nanoTime))
    Pet.ensure()
    // Pet.ensure already made the Pet table, so a second createTable answers false.
    assertFalse(DB.db("unitTest").createTable[Pet])
    // Dropping a database that does not exist does nothing and throws nothing.
    DB.dropDb("neverMade")
    DB.ensureDb("dropMe")
    DB.dropDb("dropMe")
    // DB.id wraps the text unchanged in an OrientID.
    assertEquals(OrientID("#1:2"), DB.id("#1:2"))
  }
}
