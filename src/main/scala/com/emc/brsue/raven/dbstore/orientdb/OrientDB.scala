/*
 * The DB trait over an embedded OrientDB. All databases live under orientdb.directory and share one
 * context: the one of OrientDBServer once it has started, otherwise an embedded one of its own. A
 * session is opened, used and closed within each call, since OrientDB binds sessions to a thread.
 * Tables are document classes, made on the first insert; reading a table that does not exist yet
 * finds nothing. Typed calls use the entity's class name as the table and store its JSON without
 * the id, which comes back as the record id.
 */
package com.emc.brsue.raven.dbstore.orientdb

import com.emc.brsue.raven.conf
import com.emc.brsue.raven.dbstore.{DB, HasId, ID, Query}
import com.emc.brsue.raven.json.JsonFormats.jsonFormats
import com.orientechnologies.orient.core.config.OGlobalConfiguration
import com.orientechnologies.orient.core.db.{ODatabaseSession, ODatabaseType, OrientDBConfig}
import com.orientechnologies.orient.core.id.ORecordId
import com.orientechnologies.orient.core.record.impl.ODocument
import net.liftweb.json.JsonAST.{JObject, JValue}
import net.liftweb.json.{Extraction, compactRender, parse}

import scala.collection.JavaConverters._

case class OrientID(id: String) extends ID

object OrientDB {
  val config = conf.config("orientdb")
  val directory: String = new java.io.File(config.string("directory")).getAbsolutePath
  OGlobalConfiguration.DISK_CACHE_SIZE.setValue(config.int("diskCacheMB"))
  private[orientdb] val dbConfig = OrientDBConfig.builder().addConfig(OGlobalConfiguration.CREATE_DEFAULT_USERS, true).build()

  private var embedded: com.orientechnologies.orient.core.db.OrientDB = null

  /** The server's context once it runs, else the embedded one. */
  private[orientdb] def context: com.orientechnologies.orient.core.db.OrientDB = synchronized {
    OrientDBServer.context.getOrElse {
      if (embedded == null) {
        embedded = new com.orientechnologies.orient.core.db.OrientDB("embedded:" + directory, dbConfig)
        sys.addShutdownHook(closeEmbedded())
      }
      embedded
    }
  }

  private[orientdb] def closeEmbedded(): Unit = synchronized {
    if (embedded != null) embedded.close()
    embedded = null
  }

  /** The database is created when it does not exist yet. */
  def apply(dbName: String): OrientDB = {
    ensureDb(dbName)
    new OrientDB(dbName)
  }

  def ensureDb(dbName: String): Unit = context.createIfNotExists(dbName, ODatabaseType.PLOCAL, dbConfig)

  def dropDb(dbName: String): Unit = if (context.exists(dbName)) context.drop(dbName)
}

class OrientDB(override val dbName: String) extends DB {

  private def session[R](f: ODatabaseSession => R): R = {
    val db = OrientDB.context.open(dbName, OrientDB.config.string("user"), OrientDB.config.string("password"))
    try f(db) finally db.close()
  }

  private def exists(db: ODatabaseSession, table: String) = db.getMetadata.getSchema.existsClass(table)

  /** The stored fields, without OrientDB's own (@rid, @class, ...), at every depth. */
  private def plain(json: JValue): JValue = json transform {
    case JObject(fields) => JObject(fields.filterNot(_.name.startsWith("@")))
  }

  private def toJson(doc: ODocument): JValue = plain(parse(doc.toJSON()))

  private def select(db: ODatabaseSession, table: String, q: Query): List[ODocument] =
    if (!exists(db, table)) Nil
    else {
      val (where, params) = OrientQuery(q)
      val rs = db.query(s"SELECT FROM $table$where", params: _*)
      try rs.asScala.map(_.toElement.asInstanceOf[ODocument]).toList finally rs.close()
    }

  private def save(db: ODatabaseSession, table: String, json: JValue): ODocument = {
    db.getMetadata.getSchema.getOrCreateClass(table)
    db.save[ODocument](new ODocument(table).fromJSON(compactRender(json)))
  }

  /** Replaces every field of a stored document with those of json. */
  private def replace(db: ODatabaseSession, doc: ODocument, json: JValue): Unit = {
    doc.fieldNames().foreach(doc.removeField)
    db.save[ODocument](doc.fromJSON(compactRender(json)))
  }

  private def single(docs: List[ODocument], table: String, q: Query): Option[ODocument] = docs match {
    case Nil => None
    case doc :: Nil => Some(doc)
    case _ => throw new IllegalArgumentException(s"more than one row in $table matches $q")
  }

  override def createTable(table: String): Boolean = session { db =>
    !exists(db, table) && { db.getMetadata.getSchema.createClass(table); true }
  }

  override def insert(table: String, json: JValue): Unit = session(save(_, table, json))

  override def delete(table: String): Long = delete(table, NilOrientQuery)

  override def getAll(table: String): Stream[JValue] = query(table, NilOrientQuery)

  override def count(table: String): Long = count(table, NilOrientQuery)

  override def update(table: String, q: Query, json: JValue): Unit = session { db =>
    val doc = single(select(db, table, q), table, q).getOrElse(throw new NoSuchElementException(s"no row in $table matches $q"))
    replace(db, doc, json)
  }

  override def put(table: String, q: Query, json: JValue): Unit = session { db =>
    single(select(db, table, q), table, q) match {
      case Some(doc) => replace(db, doc, json)
      case None => save(db, table, json)
    }
  }

  override def query(table: String, q: Query): Stream[JValue] = session(select(_, table, q).map(toJson).toStream)

  /** Runs "<statement> FROM table WHERE q" and answers the number in field of its one row; 0 without the table. */
  private def rows(table: String, q: Query, statement: String, field: String, command: Boolean): Long = session { db =>
    if (!exists(db, table)) 0L
    else {
      val (where, params) = OrientQuery(q)
      val sql = s"$statement FROM $table$where"
      val rs = if (command) db.command(sql, params: _*) else db.query(sql, params: _*)
      try rs.next().getProperty[Number](field).longValue() finally rs.close()
    }
  }

  override def count(table: String, q: Query): Long = rows(table, q, "SELECT count(*) AS cnt", "cnt", command = false)

  override def delete(table: String, q: Query): Long = rows(table, q, "DELETE", "count", command = true)

  private def table[T: Manifest]: String = manifest[T].runtimeClass.getSimpleName

  private def entityJson[T <: HasId[T]](entity: T): JValue = Extraction.decompose(entity) match {
    case JObject(fields) => JObject(fields.filterNot(_.name == "id"))
    case other => other
  }

  private def idOf(doc: ODocument): Option[ID] = Some(OrientID(doc.getIdentity.toString()))

  private def load(db: ODatabaseSession, id: ID): ODocument =
    Option(db.load[ODocument](new ORecordId(id.id))).getOrElse(throw new NoSuchElementException(id.id))

  private def entity[T <: HasId[T] : Manifest](doc: ODocument): T = toJson(doc).extract[T].withId(idOf(doc))

  override def createTable[T <: HasId[T] : Manifest]: Boolean = createTable(table[T])

  override def get[T <: HasId[T] : Manifest](id: ID): T = session(db => entity[T](load(db, id)))

  override def getAll[T <: HasId[T] : Manifest]: Stream[T] = query[T](NilOrientQuery)

  override def count[T <: HasId[T] : Manifest]: Long = count(table[T])

  override protected def insertWithoutId[T <: HasId[T] : Manifest](entity: T): T = session { db =>
    entity.withId(idOf(save(db, table[T], entityJson(entity))))
  }

  override protected def updateWithId[T <: HasId[T] : Manifest](entity: T): Unit =
    session(db => replace(db, load(db, entity.id.get), entityJson(entity)))

  override def delete[T <: HasId[T] : Manifest](id: ID): Unit = session(_.delete(new ORecordId(id.id)))

  override def delete[T <: HasId[T] : Manifest](): Long = delete(table[T])

  override def query[T <: HasId[T] : Manifest](q: Query): Stream[T] = session(select(_, table[T], q).map(entity[T]).toStream)

  override def count[T <: HasId[T] : Manifest](q: Query): Long = count(table[T], q)

  override def delete[T <: HasId[T] : Manifest](q: Query): Long = delete(table[T], q)
}
