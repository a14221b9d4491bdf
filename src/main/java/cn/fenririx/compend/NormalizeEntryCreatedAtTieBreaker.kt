package cn.fenririx.compend

import cn.fenririx.compend.model.CompendiumEntry

class NormalizeEntryCreatedAtTieBreaker(
                private val primaryComparator: Comparator<CompendiumEntry>
            ) : Comparator<CompendiumEntry> {
                /**
                 * Uses primaryComparator first. Only a tie there falls through to ascending createdAt,
                 * which makes equal sortOrders deterministic.
                 */
                override fun compare(a: CompendiumEntry, b: CompendiumEntry): Int {
                    return when (val primary = primaryComparator.compare(a, b)) {
                        0 -> a.createdAt.compareTo(b.createdAt)
                        else -> primary
                    }
                }
            }
