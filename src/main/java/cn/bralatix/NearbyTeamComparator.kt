/*
 * Orders NearbyTeam values by their key property using compareValues.
 */
package cn.bralatix

class NearbyTeamComparator : Comparator<NearbyTeam> {
    override fun compare(a: NearbyTeam, b: NearbyTeam): Int = compareValues(a.key, b.key)
}
