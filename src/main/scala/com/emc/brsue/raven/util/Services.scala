/*
 * Finds implementations of a service type, preferring instances registered through install over a
 * ServiceLoader scan of the classpath. Services[S] yields an iterable whose iterator logs and
 * skips providers that throw while being instantiated. Service[S] caches the first instance, or
 * None, per type, so a later install is not seen until Service.clear runs. Both registries are
 * concurrent maps shared across threads.
 */
package com.emc.brsue.raven
package util

import java.net.URL
import java.util.{Collections, ServiceLoader}

import com.emc.brsue.raven.log.Logger

import scala.collection.concurrent.TrieMap
import scala.util.{Failure, Success, Try}

object Services {

  import scala.collection.JavaConverters._

  private val log = Logger(this)

  def apply[S: Manifest]: Iterable[S] = new Iterable[S] {

    // Chosen once per Iterable, so an install made afterwards does not affect an Iterable already
    // returned.
    private val loader: Iterable[S] = installed.get(manifest[S]) match {
      case Some(seq) ⇒ seq.asInstanceOf[Seq[S]]
      case None ⇒ ServiceLoader.load(manifest[S].runtimeClass, classloader).asScala.asInstanceOf[Iterable[S]]
    }

    override def iterator: Iterator[S] = new Iterator[S] {
      private val iter = loader.iterator
      private var peek: Option[S] = None

      // Instances that fail to load are logged and skipped.
      private def loadNext(): Option[S] = {
        if (iter.hasNext) Try(iter.next()) match {
          case Success(s) ⇒ peek = Some(s)
          case Failure(t) ⇒
            log.error(s"loading instance of ${manifest[S]}", t)
            loadNext()
        } else peek = None
        peek
      }

      // Loads ahead into peek, so a failing provider is logged and skipped during hasNext rather
      // than during next.
      override def hasNext: Boolean = peek.nonEmpty || loadNext().nonEmpty

      // Returns the peeked instance first; once exhausted, an empty iterator's next throws
      // NoSuchElementException.
      @scala.annotation.tailrec
      override def next(): S = if (peek.nonEmpty) {
        val c = peek.get
        peek = None
        c
      } else if (loadNext().nonEmpty) next() else Iterator.empty.next()

      override val toString: String = s"ServiceIterator[${manifest[S]}]"
    }

    override val toString: String = s"ServiceIterable[${manifest[S]}]"
  }

  /**
   * Built anew for each lookup from the calling thread's context loader, falling back to this
   * object's loader when that is null.
   */
  private def classloader = new DistinctResourcesClassLoader()

  // Reports each resource URL of the parent loader only once.
  private class DistinctResourcesClassLoader(parent: ClassLoader) extends ClassLoader(parent) {
    def this() = this(Thread.currentThread().getContextClassLoader match {
      case null ⇒ Services.getClass.getClassLoader
      case cl ⇒ cl
    })

    override def getResources(name: String): java.util.Enumeration[URL] = Collections.enumeration(parent.getResources(name).asScala.toList.distinct.asJava)
  }

  private val installed: TrieMap[Manifest[_], Seq[_]] = TrieMap()

  private[brsue] def install[S: Manifest](instances: S*) = installed += manifest[S] → instances

  private[brsue] def uninstall[S: Manifest] = installed -= manifest[S]

  private[brsue] def clear() = installed.clear()
}

object Service {
  private val loaded: TrieMap[Manifest[_], Option[_]] = TrieMap()

  /**
   * getOrElseUpdate stores None too, so a missing provider is not searched for again.
   */
  def apply[S: Manifest]: Option[S] = loaded.getOrElseUpdate(manifest[S], Services[S].headOption).asInstanceOf[Option[S]]

  /**
   * Throws NoSuchElementException when no instance exists.
   */
  def get[S: Manifest]: S = apply[S].get

  def getOrElse[S: Manifest](s: ⇒ S): S = apply[S].getOrElse(s)

  private[brsue] def clear() = loaded.clear()
}
