package cn.fenririx.compend

import cn.fenririx.compend.model.CompendiumBook

class NormalizeBooksCreatedAtTieBreaker(
                private val primaryComparator: Comparator<CompendiumBook>
            ) : Comparator<CompendiumBook> {
                /**
                 * Uses primaryComparator first. Only a tie there falls through to ascending createdAt,
                 * which makes equal sortOrders deterministic.
                 */
                override fun compare(a: CompendiumBook, b: CompendiumBook): Int {
                    return when (val primary = primaryComparator.compare(a, b)) {
                        0 -> a.createdAt.compareTo(b.createdAt)
                        else -> primary
                    }
                }
            }
