/*
 * Holds four containers whose kinds depend on the construction type, and for type 1 runs a
 * depth-first topological visit over a dependency map. visit appends each node only after
 * everything it depends on, so the result lists dependencies first. Any cycle raises an exception.
 */
package solver;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashSet;

import l.b_2;
import l.e_2;
import l.h_2;

public final class DependencyGraph {
    public final Object cache;
    public final Object dependencies;
    public final Object sorted;
    public Object visiting;

    /**
     * Type 1 builds the containers that visit uses. Type 2 builds other container kinds. Any other
     * value builds pools of 256 and a SolverVariable array of 32, which ArrayRowVariables indexes
     * by variable id.
     */
    public DependencyGraph(int initType) {
        if (initType != 1) {
            if (initType != 2) {
                this.cache = new Pool(256, 0);
                this.dependencies = new Pool(256, 0);
                this.sorted = new Pool(256, 0);
                this.visiting = new SolverVariable[32];
                return;
            }
            this.cache = new b_2<>();
            this.dependencies = new SparseArray<>();
            this.sorted = new e_2<>();
            this.visiting = new b_2<>();
            return;
        }
        this.cache = new Pool(10, 1);
        this.dependencies = new h_2<>();
        this.sorted = new ArrayList<>();
        this.visiting = new HashSet<>();
    }

    public final void visit(Object node, ArrayList result, HashSet<Object> inProgress) {
        if (result.contains(node))
            return;
        // A node already on the current path means a cycle, such as a -> b -> a, and it is
        // reported below as a RuntimeException.
        if (!inProgress.contains(node)) {
            inProgress.add(node);
            // The cast holds only for graphs built with type 1. A null lookup means the node has
            // no edges.
            ArrayList edges = (ArrayList) ((h_2) this.dependencies).getOrDefault(node, null);
            if (edges != null) {
                int size = edges.size();
                for (int j = 0; j < size; j++) {
                    visit(edges.get(j), result, inProgress);
                }
            }
            // The node leaves the path before it is appended, so reaching it again through another
            // branch is not a cycle; the result check then skips it.
            inProgress.remove(node);
            result.add(node);
            return;
        }
        throw new RuntimeException("This graph contains cyclic dependencies");
    }
}
