/*
 * Orders books by ascending sortOrder alone, reporting equal sortOrders as a tie for a wrapping
 * comparator to break.
 */
package cn.fenririx.compend

import cn.fenririx.compend.model.CompendiumBook

class NormalizeBooksSortOrderComparator : Comparator<CompendiumBook> {
            override fun compare(a: CompendiumBook, b: CompendiumBook): Int {
                return a.sortOrder.compareTo(b.sortOrder)
            }
        }
