/*
 * Serves the nmmraProxy endpoint: a GET reads the current proxy through FlrApi and a PUT sets it,
 * each after taking an access token from the request header, with results returned as JSON inside
 * ResultWrapper1.
 */
package com.emc.brsue.raven.flrapi.rest

import com.emc.brsue.raven.flrapi.messaging.FlrMessage
import com.emc.brsue.raven.flrapi.{AccessToken, FlrApi}
import com.emc.brsue.raven.rest.ResultWrapper1
import com.emc.brsue.raven.rest.JsonRouteService
import com.emc.brsue.raven.log.Logger
import spray.routing._
import spray.httpx.marshalling.ToResponseMarshallable.isMarshallable

class NmmraRoute extends JsonRouteService with AccessTokenDirective {

    import com.emc.brsue.raven.flrapi.messaging.FlrMessage._
    override implicit val liftJsonFormats = FlrMessage.jsonFormats
    override val log = NmmraRoute.log

    /**
     * Builds a new FlrApi on every request, using the caller's implicit token.
     */
    def flrApi()(implicit accessToken: AccessToken): FlrApi = {
        FlrApi()
    }

    override val route =
        pathPrefix("nmmraProxy") {
            pathEndOrSingleSlash {
                get {
                    accessTokenHeader { implicit accessToken =>
                        // An absent proxy becomes null inside the wrapper, so the reply always
                        // carries a result field.
                        complete(flrApi.proxy.map(_.orNull).map(ResultWrapper1(_)))
                    }
                }
            } ~
            path(Segment) { proxy =>
                put {
                    accessTokenHeader { implicit accessToken =>
                        // The path segment is the new value, so PUT nmmraProxy/host:8080 passes
                        // "host:8080".
                        complete(flrApi.setProxy(proxy).map(ResultWrapper1(_)))
                    }
                }
            }
        }
}

object NmmraRoute {
    val log = Logger(this)
}
