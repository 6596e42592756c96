/*
 * Active-record style helpers: an entity subclass and its companion forward each operation to a DB
 * built from dbName, and the Manifest chooses the table. The self-type makes this a T, so it can
 * be passed to the typed DB calls. The companion's ensure creates the database before the table.
 */
package com.emc.brsue.raven.dbstore

abstract class DBEntity[T <: DBEntity[T] : Manifest] extends HasId[T] {
  self: T =>

  def dbName: String

  /**
   * Declared as a def, so each operation calls DB.db afresh rather than reusing one instance.
   */
  private def db = DB.db(dbName)

  @throws[IllegalArgumentException]
  def insert(): T = db.insert[T](this)

  @throws[IllegalArgumentException]
  def update() = db.update[T](this)

  def put(): T = db.put[T](this)

  @throws[IllegalArgumentException]
  def delete() = db.delete[T](this)

}

abstract class DBEntityCompanion[T <: DBEntity[T] : Manifest] {
  def dbName: String

  private def db = DB.db(dbName)

  def ensure(): Unit = {
    DB.ensureDb(dbName)
    db.createTable[T]
  }

  //SELECT
  def get(id: ID): T = db.get[T](id)

  def get(id: String): T = get(DB.id(id))

  def getAll: Stream[T] = db.getAll[T]

  //INSERT
  @throws[IllegalArgumentException]
  def insert(entity: T): T = db.insert[T](entity)

  //UPDATE
  @throws[IllegalArgumentException]
  def update(entity: T) = db.update[T](entity)

  //SELECT
  def count: Long = db.count[T]

  //SELECT
  def count(q: Query) = db.count[T](q)

  //SELECT
  def query(q: Query): Stream[T] = db.query[T](q)

  //DELETE
  def delete(): Unit = db.delete[T]()

  //DELETE
  def delete(id: ID) = db.delete[T](id)

  //DELETE
  @throws[IllegalArgumentException]
  def delete(entity: T) = db.delete[T](entity)

  //DELETE
  def delete(q: Query) = db.delete[T](q)

}

trait HasId[T <: HasId[T]] {
  self: T =>

  def id: Option[ID]

  def withId(newId: Option[ID]): T
}

trait ID {
  def id: String
}
