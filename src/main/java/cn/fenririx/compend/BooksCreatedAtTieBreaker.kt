package cn.fenririx.compend

import cn.fenririx.compend.model.CompendiumBook

class BooksCreatedAtTieBreaker(
            private val thisThenBy: Comparator<CompendiumBook>
        ) : Comparator<CompendiumBook> {
            /**
             * Uses thisThenBy first. Only when it reports a tie does ascending createdAt decide
             * the order.
             */
            override fun compare(a: CompendiumBook, b: CompendiumBook): Int {
                return when (val primary = thisThenBy.compare(a, b)) {
                    0 -> a.createdAt.compareTo(b.createdAt)
                    else -> primary
                }
            }
        }
