package cn.bravenex.jbcc;

/**
 * Stand-in for the maker's chain library (not available here): the PBFT agreement threshold.
 */
public class PBFT {

    private PBFT() {
    }

    /**
     * Replies needed among n nodes when up to (n - 1) / 3 of them may be faulty; 4 nodes give 3.
     */
    public static int getMinByCount(int n) {
        return n - (n - 1) / 3;
    }

}
