/*
 * Prints whether HTTP and binary access are enabled, starts the OrientDB server, ensures a
 * database if the create.database property names one, creates tables in the test database, and
 * then blocks.
 */
package com.emc.brsue.raven.dbstore.orientdb

import com.emc.brsue.raven.dbstore.DB

object Main extends App {
  println()

  if (OrientDBServer.httpEnabled) {
    println(s"HTTP URI: ${ OrientDBServer.httpBaseUri }")
  } else println("HTTP Disabled")

  if (OrientDBServer.binaryEnabled) {
    println(s"Binary URI: ${ OrientDBServer.binaryUri("$dbName") }")
  } else println("Binary Disabled")

  println("Starting OrientDB...")

  OrientDBServer.startup()

  sys.props.get("create.database") foreach (dbName => DB.ensureDb(dbName))

  DB.db("test").createTable("foo")
  DB.db("test").createTable("bar")
  DB.db("test").createTable("foo")

  println()
  Console.readLine("Hit ^C to shutdown...")

  // A thread joining itself never returns, so this keeps the process alive until it is killed.
  Thread.currentThread.join()
}
