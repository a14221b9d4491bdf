package cn.fenririx.compend

import cn.fenririx.compend.model.CompendiumEntry

class EntriesCreatedAtTieBreaker(
            private val thisThenBy: Comparator<CompendiumEntry>
        ) : Comparator<CompendiumEntry> {
            /**
             * Uses thisThenBy first. Only when it reports a tie does ascending createdAt decide
             * the order.
             */
            override fun compare(a: CompendiumEntry, b: CompendiumEntry): Int {
                return when (val primary = thisThenBy.compare(a, b)) {
                    0 -> a.createdAt.compareTo(b.createdAt)
                    else -> primary
                }
            }
        }
