package cn.fenririx.compend

import cn.fenririx.compend.model.CompendiumEntry

class EntriesCreatedAtTieBreaker(
            private val primaryComparator: Comparator<CompendiumEntry>
        ) : Comparator<CompendiumEntry> {
            /**
             * Uses primaryComparator first. Only when it reports a tie does ascending createdAt decide
             * the order.
             */
            override fun compare(a: CompendiumEntry, b: CompendiumEntry): Int {
                return when (val primary = primaryComparator.compare(a, b)) {
                    0 -> a.createdAt.compareTo(b.createdAt)
                    else -> primary
                }
            }
        }
