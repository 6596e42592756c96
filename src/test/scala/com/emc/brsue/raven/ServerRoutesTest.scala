/*
 * Calls the hello, debug and exit routes of the shared in-JVM REST server and checks the build
 * info line. Debug listings accept the subset parameters key (a pattern), sort, and limit, and
 * they answer with payload, grandTotal, hasMore and overflow.
 */
package com.emc.brsue.raven

import com.emc.brsue.raven.TestSupport._
import com.emc.brsue.raven.conf.BuildInfoLogger
import org.junit.Assert._
import org.junit.Test

/** The hello, debug and exit routes through the server joined from the registered routes, and the build info. */
class ServerRoutesTest {
  // Referencing the lazy server in the constructor starts it on first use, and every test in this
  // JVM shares that one server.
  server

  @Test def helloAnswersTheConfiguredMessage(): Unit =
    assertEquals(Reply(200, "Hello from Raven"), http("GET", "/"))

  @Test def debugRoutesApplySubsetParams(): Unit = {
    // key=*rabbitmq.ex selects the three rabbitmq.ex… keys, and sort=-key orders them by key
    // descending, as the expected body shows.
    val conf = http("GET", "/debug/conf?key=*rabbitmq.ex&sort=-key")
    assertEquals(200, conf.code)
    assertEquals("""{"payload":[{"key":"rabbitmq.exchangeType","value":"topic"},{"key":"rabbitmq.exchangeDurable","value":false},{"key":"rabbitmq.exchange","value":"raven"}],"grandTotal":3,"hasMore":false,"overflow":false}""", conf.body)
    val props = http("GET", "/debug/sysprops?key=*java.&limit=1")
    // With limit=1 and more than one matching property, hasMore turns true.
    assertTrue(props.body, props.body.contains("\"hasMore\":true"))
    assertTrue(http("GET", "/debug/env?key=PATH").body.contains("\"grandTotal\":1"))
    assertTrue(http("GET", "/debug/runtime").body.contains("maxMemory"))
    assertTrue(http("GET", "/debug/threads").body.contains("main (RUNNABLE)"))
    assertEquals(404, http("GET", "/debug/nothing").code)
  }

  /**
   * This JVM sets no http.rest.exit property, so no exit route exists and any password gives 404.
   */
  @Test def exitRouteIsAbsentWithoutThePasswordProperty(): Unit =
    assertEquals(404, http("GET", "/exit/anything").code)

  @Test def buildInfoHasTheProjectVersion(): Unit =
    assertTrue(BuildInfoLogger.logInfo.toString, BuildInfoLogger.logInfo.exists(_.matches("Build info for raven \\d.*")))
}
