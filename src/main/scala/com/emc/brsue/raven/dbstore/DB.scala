/*
 * Storage interface with two layers: raw table operations that take JSON and Query values, and
 * typed operations for HasId entities whose table is chosen by the Manifest. The typed insert,
 * update, put and delete check the entity's id, then hand off to the protected insertWithoutId,
 * updateWithId or id-based delete that an implementation supplies. The DB object is the entry
 * point and builds every database, query and ID from the orientdb package.
 */
package com.emc.brsue.raven.dbstore

import net.liftweb.json.JsonAST.JValue
import orientdb.{EmptyOrientQuery, OrientDB, OrientID}

trait DB {
  def dbName: String

  //TABLE
  def createTable(table: String): Boolean

  //INSERT
  def insert(table: String, json: JValue)

  //DELETE
  def delete(table: String): Long

  //SELECT
  def getAll(table: String): Stream[JValue]

  def count(table: String): Long

  //UPDATE
  @throws[NoSuchElementException]
  @throws[IllegalArgumentException]
  def update(table: String, q: Query, json: JValue)

  @throws[IllegalArgumentException]
  def put(table: String, q: Query, json: JValue)

  //SELECT
  def query(table: String, q: Query): Stream[JValue]

  def count(table: String, q: Query): Long

  //DELETE
  def delete(table: String, q: Query): Long

  //TABLE
  def createTable[T <: HasId[T] : Manifest]: Boolean

  //SELECT
  def get[T <: HasId[T] : Manifest](id: ID): T

  def getAll[T <: HasId[T] : Manifest]: Stream[T]

  def count[T <: HasId[T] : Manifest]: Long

  //INSERT
  @throws[IllegalArgumentException]
  def insert[T <: HasId[T] : Manifest](entity: T): T = {
    // Rejects an entity that already carries an id, so insert never overwrites a stored record;
    // callers should keep the entity returned by insertWithoutId.
    if (!entity.id.isEmpty) {
      throw new IllegalArgumentException("insert of entity with id")
    }
    insertWithoutId(entity)
  }

  protected def insertWithoutId[T <: HasId[T] : Manifest](entity: T): T

  //UPDATE
  @throws[IllegalArgumentException]
  def update[T <: HasId[T] : Manifest](entity: T) {
    if (entity.id.isEmpty) {
      throw new IllegalArgumentException("update of entity with no id")
    }
    updateWithId(entity)
  }

  protected def updateWithId[T <: HasId[T] : Manifest](entity: T)

  //INSERT || UPDATE
  def put[T <: HasId[T] : Manifest](entity: T): T = {
    // Chooses by whether the id is present: with no id it inserts and returns what insertWithoutId
    // gives back, and with an id it updates and returns the same entity that was passed in.
    if (entity.id.isEmpty) {
      insertWithoutId(entity)
    } else {
      updateWithId(entity)
      entity
    }
  }

  //DELETE
  def delete[T <: HasId[T] : Manifest](id: ID)

  @throws[IllegalArgumentException]
  def delete[T <: HasId[T] : Manifest](entity: T) {
    entity.id match {
      case None => throw new IllegalArgumentException("delete of entity with no id")
      case Some(id) => delete[T](id)
    }
  }

  //DELETE
  def delete[T <: HasId[T] : Manifest](): Long

  //SELECT
  def query[T <: HasId[T] : Manifest](q: Query): Stream[T]

  def count[T <: HasId[T] : Manifest](q: Query): Long

  //DELETE
  def delete[T <: HasId[T] : Manifest](q: Query): Long
}

object DB {
  /**
   * Loan style: builds a DB for dbName, passes it to f and returns f's result; nothing is closed
   * afterwards here.
   */
  def apply[R](dbName: String)(f: DB => R): R = f(db(dbName))

  def db(dbName: String): DB = {
    OrientDB(dbName)
  }

  def query: EmptyQuery = EmptyOrientQuery

  def id(id: String): ID = new OrientID(id)

  def ensureDb(dbName: String): Unit = OrientDB.ensureDb(dbName)

  def dropDb(dbName: String): Unit = OrientDB.dropDb(dbName)

}
