package de.valdetra.dualscreen

/** Sortiert Hosts numerisch nach dem letzten Punkt-Segment statt alphabetisch;
 *  nicht-numerische Segmente zählen als 0. */
class HostOrderComparator : Comparator<String> {
  override fun compare(host: String, other: String): Int =
      host.substringAfterLast('.').toIntOrNull()
          .let { a -> other.substringAfterLast('.').toIntOrNull().let { b -> compareValues(a ?: 0, b ?: 0) } }
}
