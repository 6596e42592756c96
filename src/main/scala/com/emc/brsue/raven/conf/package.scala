/*
 * Makes the loaded default application configuration the conf package object.
 */
package com.emc.brsue.raven

import com.typesafe.config._

package object conf extends ConfigLike(ConfigFactory.load())
