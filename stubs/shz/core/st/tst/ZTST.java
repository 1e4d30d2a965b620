/* Stand-in for the maker's shz.core library: only the members this project calls. */
package shz.core.st.tst;

/**
 * Ternary search tree from char[] keys to Boolean values.
 */
public final class ZTST {
    private static final class Node {
        final char c;
        Node left, mid, right;
        Boolean value;

        Node(char c) {
            this.c = c;
        }
    }

    private Node root;

    public static ZTST of() {
        return new ZTST();
    }

    public synchronized Boolean get(char[] key) {
        Node x = root;
        int d = 0;
        while (x != null) {
            if (key[d] < x.c) x = x.left;
            else if (key[d] > x.c) x = x.right;
            else if (++d == key.length) return x.value;
            else x = x.mid;
        }
        return null;
    }

    public synchronized void put(char[] key, Boolean value) {
        root = put(root, key, value, 0);
    }

    private Node put(Node x, char[] key, Boolean value, int d) {
        if (x == null) x = new Node(key[d]);
        if (key[d] < x.c) x.left = put(x.left, key, value, d);
        else if (key[d] > x.c) x.right = put(x.right, key, value, d);
        else if (d + 1 < key.length) x.mid = put(x.mid, key, value, d + 1);
        else x.value = value;
        return x;
    }
}
