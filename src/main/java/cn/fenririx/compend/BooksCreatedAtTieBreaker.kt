package cn.fenririx.compend

import cn.fenririx.compend.model.CompendiumBook

class BooksCreatedAtTieBreaker(
            private val primaryComparator: Comparator<CompendiumBook>
        ) : Comparator<CompendiumBook> {
            /**
             * Uses primaryComparator first. Only when it reports a tie does ascending createdAt decide
             * the order.
             */
            override fun compare(a: CompendiumBook, b: CompendiumBook): Int {
                return when (val primary = primaryComparator.compare(a, b)) {
                    0 -> a.createdAt.compareTo(b.createdAt)
                    else -> primary
                }
            }
        }
