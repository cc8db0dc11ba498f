/*
 * Only the static table is meant for use, and the private constructor keeps the class from being
 * instantiated.
 */
package store.esson.mycarja;

/** Parish ids and display names. */
final class Jamaica {

    /**
     * Each pair is {id, display name}, fourteen in all, in the order listed.
     */
    static final String[][] PARISHES = {
            {"kingston", "Kingston"}, {"st-andrew", "St. Andrew"}, {"st-thomas", "St. Thomas"},
            {"portland", "Portland"}, {"st-mary", "St. Mary"}, {"st-ann", "St. Ann"},
            {"trelawny", "Trelawny"}, {"st-james", "St. James"}, {"hanover", "Hanover"},
            {"westmoreland", "Westmoreland"}, {"st-elizabeth", "St. Elizabeth"},
            {"manchester", "Manchester"}, {"clarendon", "Clarendon"}, {"st-catherine", "St. Catherine"}
    };

    private Jamaica() {
    }
}
