/*
 * Orders entries by ascending sortOrder only; entries with the same sortOrder compare as equal,
 * with no further key.
 */
package cn.fenririx.compend

import cn.fenririx.compend.model.CompendiumEntry

class EntriesSortOrderComparator : Comparator<CompendiumEntry> {
            override fun compare(a: CompendiumEntry, b: CompendiumEntry): Int {
                return a.sortOrder.compareTo(b.sortOrder)
            }
        }
