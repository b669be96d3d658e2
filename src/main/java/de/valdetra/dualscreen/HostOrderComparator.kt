package de.valdetra.dualscreen

/** Sortiert Hosts numerisch nach dem letzten Punkt-Segment statt alphabetisch;
 *  nicht-numerische Segmente zählen als 0. */
class HostOrderComparator : Comparator<String> {
  override fun compare(o: String, o1: String): Int =
      o.substringAfterLast('.').toIntOrNull()
          .let { a -> o1.substringAfterLast('.').toIntOrNull().let { b -> compareValues(a ?: 0, b ?: 0) } }
}
