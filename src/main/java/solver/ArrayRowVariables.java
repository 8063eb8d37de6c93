/*
 * Stores the sparse coefficients of one linear row as a linked list spread over three parallel
 * arrays: variable ids, weights and next-slot indices. head starts the list and count limits every
 * walk. tail and full track where the next free slot is, and all three arrays double in size when
 * no slot is free. New terms are linked in ascending id order, and each add or remove also updates
 * the variable's usage count and its link to the owning row. Lookups by position map ids back to
 * variables through the solver's SolverVariable array.
 */
package solver;


import java.util.Arrays;

public final class ArrayRowVariables implements LinearRow.RowVariables {
    /**
     * Shared length of the three arrays, starting at 8 and doubled for all of them on growth.
     */
    public int capacity = 8;
    public int count = 0;
    /**
     * Slot of the first term, or -1 when the row has no terms.
     */
    public int head = -1;
    public int[] variableIds = new int[this.capacity];
    /**
     * Next slot for each slot, where -1 ends the list.
     */
    public int[] nextIndices = new int[this.capacity];
    public float[] weights = new float[this.capacity];
    /**
     * While filling, this is the last slot handed out in sequence. Once full is set, it holds a
     * slot freed by a removal, or the last index.
     */
    public int tail = -1;
    public boolean full = false;
    public final LinearRow row;
    public final DependencyGraph solver;

    public ArrayRowVariables(LinearRow row, DependencyGraph solver) {
        this.row = row;
        this.solver = solver;
    }

    /**
     * Walks at most count links from head comparing ids, so lookup cost grows with the number of
     * terms.
     */
    @Override
    public final boolean containsVariable(SolverVariable solverVariable) {
        if (this.head == -1) {
            return false;
        }
        int idx = this.head;
        int count = 0;
        while (idx != -1 && count < this.count) {
            if (this.variableIds[idx] == solverVariable.id) {
                return true;
            }
            idx = this.nextIndices[idx];
            count++;
        }
        return false;
    }

    /**
     * Uses the same walk as containsVariable; an absent variable reads as coefficient 0.
     */
    @Override
    public final float getCoefficient(SolverVariable solverVariable) {
        if (this.head == -1)
            return 0.0F;
        int weight = this.head;
        int value = 0;
        while (weight != -1 && value < this.count) {
            if (this.variableIds[weight] == solverVariable.id)
                return this.weights[weight];
            weight = this.nextIndices[weight];
            value++;
        }
        return 0.0F;
    }

    /**
     * Position i counts along the links, not array slots. For example, if slot 1 is linked before
     * slot 0, position 0 returns the weight in slot 1.
     */
    @Override
    public final float getValueAt(int i) {
        int j = 0;
        for (int count = this.head; count != -1 && j < this.count; count = this.nextIndices[count], j++) {
            if (j == i)
                return this.weights[count];
        }
        return 0.0F;
    }

    @Override
    public final SolverVariable getVariableAt(int i) {
        int j = 0;
        for (int count = this.head; count != -1 && j < this.count; count = this.nextIndices[count], j++) {
            if (j == i)
                return ((SolverVariable[]) this.solver.visiting)[this.variableIds[count]];
        }
        return null;
    }

    @Override
    public final void addVariable(SolverVariable var, float weight, boolean addToRow) {
        // Weights within 0.001 of zero are treated as no term and ignored.
        if (weight > -0.001f && weight < 0.001f) {
            return;
        }
        // In an empty row, slot 0 becomes the only entry.
        if (this.head == -1) {
            this.head = 0;
            this.weights[this.head] = weight;
            this.variableIds[this.head] = var.id;
            this.nextIndices[this.head] = -1;
            var.usageCount++;
            var.addToRow(this.row);
            this.count++;
            if (!this.full) {
                this.tail++;
                if (this.tail >= this.variableIds.length) {
                    this.full = true;
                    this.tail = this.variableIds.length - 1;
                    return;
                }
                return;
            }
            return;
        }
        int current = this.head;
        int previous = -1;
        int idx = 0;
        while (true) {
            if (current != -1 && idx < this.count) {
                // For an existing term the weights are summed, and a sum within 0.001 of zero
                // removes the term. For example, 0.5 plus -0.4995 gives 0.0005, which snaps to 0
                // and unlinks the term.
                if (this.variableIds[current] == var.id) {
                    float[] values = this.weights;
                    float sum = values[current] + weight;
                    if (sum > -0.001f && sum < 0.001f) {
                        sum = 0.0f;
                    }
                    values[current] = sum;
                    if (sum == 0.0f) {
                        if (current == this.head) {
                            this.head = this.nextIndices[current];
                        } else {
                            int[] links = this.nextIndices;
                            links[previous] = links[current];
                        }
                        if (addToRow) {
                            var.removeFromRow(this.row);
                        }
                        if (this.full) {
                            this.tail = current;
                        }
                        var.usageCount--;
                        this.count--;
                    }
                    return;
                }
                // previous ends as the last slot with a smaller id, so linking after it keeps ids
                // ascending.
                if (this.variableIds[current] < var.id) {
                    previous = current;
                }
                current = this.nextIndices[current];
                idx++;
            } else {
                // To pick a slot: take the one after tail while filling; once full, reuse tail
                // only if its id is -1, meaning it was freed.
                int slot = this.tail + 1;
                if (this.full) {
                    if (this.variableIds[this.tail] != -1) {
                        slot = this.variableIds.length;
                    } else {
                        slot = this.tail;
                    }
                }
                // Otherwise, if there are fewer terms than slots, scan for any freed slot, marked
                // by id -1.
                if (slot >= this.variableIds.length && this.count < this.variableIds.length) {
                    for (int i = 0; i < this.variableIds.length; i++) {
                        if (this.variableIds[i] == -1) {
                            slot = i;
                            break;
                        }
                    }
                }
                int target = slot;
                // With no free slot, all three arrays double and the term goes at the old length.
                // For example, capacity 8 becomes 16 and the term lands in slot 8.
                if (slot >= this.variableIds.length) {
                    target = this.variableIds.length;
                    this.capacity *= 2;
                    this.full = false;
                    this.tail = target - 1;
                    this.weights = Arrays.copyOf(this.weights, this.capacity);
                    this.variableIds = Arrays.copyOf(this.variableIds, this.capacity);
                    this.nextIndices = Arrays.copyOf(this.nextIndices, this.capacity);
                }
                this.variableIds[target] = var.id;
                this.weights[target] = weight;
                // The term is linked after previous, or becomes head when no smaller id exists.
                if (previous != -1) {
                    this.nextIndices[target] = this.nextIndices[previous];
                    this.nextIndices[previous] = target;
                } else {
                    this.nextIndices[target] = this.head;
                    this.head = target;
                }
                // Counts this row's use of the variable and registers the row with it.
                var.usageCount++;
                var.addToRow(this.row);
                this.count++;
                if (!this.full) {
                    this.tail++;
                }
                if (this.tail >= this.variableIds.length) {
                    this.full = true;
                    this.tail = this.variableIds.length - 1;
                    return;
                }
                return;
            }
        }
    }

    /**
     * Unlinks the term for var, marks its slot free and returns its old weight, or 0 if it is
     * absent. removeFromRow also detaches the row from the variable.
     */
    @Override
    public final float removeVariable(SolverVariable var, boolean removeFromRow) {
        if (this.head == -1) {
            return 0.0f;
        }
        int current = this.head;
        int previous = -1;
        int idx = 0;
        while (current != -1 && idx < this.count) {
            if (this.variableIds[current] == var.id) {
                if (current == this.head) {
                    this.head = this.nextIndices[current];
                } else {
                    int[] links = this.nextIndices;
                    links[previous] = links[current];
                }
                if (removeFromRow) {
                    var.removeFromRow(this.row);
                }
                var.usageCount--;
                this.count--;
                // An id of -1 is the free-slot mark that the slot search in addVariable and
                // setVariable looks for.
                this.variableIds[current] = -1;
                // Once the arrays are full, the freed slot becomes tail so the next insert reuses
                // it first.
                if (this.full) {
                    this.tail = current;
                }
                return this.weights[current];
            }
            previous = current;
            current = this.nextIndices[current];
            idx++;
        }
        return 0.0f;
    }

    @Override
    public final void negateAll() {
        int i = this.head;
        int j = 0;
        while (i != -1 && j < this.count) {
            float[] values = this.weights;
            values[i] = values[i] * -1.0f;
            i = this.nextIndices[i];
            j++;
        }
    }

    /**
     * Divides every weight by divisor. A divisor of 0 turns the weights into infinities or NaN
     * under float rules.
     */
    @Override
    public final void divideAll(float divisor) {
        int number = this.head;
        int step = 0;
        while (true) {
            if (number != -1 && step < this.count) {
                float weight = this.weights[number];
                this.weights[number] = weight / divisor;
                number = this.nextIndices[number];
                step++;
                continue;
            }
            return;
        }
    }

    /**
     * Replaces linearRow's constant variable in this row with that row's terms. The constant's
     * coefficient f is removed here, then every term of linearRow is added scaled by f and merged
     * with existing terms. For example, 2x here with x = 3y - z adds 6y and -2z and returns 2. If
     * the constant is absent, f is 0 and every scaled add is ignored.
     */
    @Override
    public final float substituteRow(LinearRow linearRow, boolean updateRows) {
        float f = getCoefficient(linearRow.constant);
        removeVariable(linearRow.constant, updateRows);
        LinearRow.RowVariables rowVariables = linearRow.rowVariables;
        int size = rowVariables.size();
        for (int i = 0; i < size; i++) {
            SolverVariable solverVariable = rowVariables.getVariableAt(i);
            addVariable(solverVariable, rowVariables.getCoefficient(solverVariable) * f, updateRows);
        }
        return f;
    }

    @Override
    public final int size() {
        return this.count;
    }

    @Override
    public final String toString() {
        String str = "";
        int idx = this.head;
        int visited = 0;
        while (idx != -1 && visited < this.count) {
            str = str + " -> " + this.weights[idx] + " : ";
            str = str + ((SolverVariable[]) this.solver.visiting)[this.variableIds[idx]];
            idx = this.nextIndices[idx];
            visited++;
        }
        return str;
    }

    /**
     * Detaches the row from every linked variable and then resets the counters. The arrays keep
     * their capacity, and their old contents become unreachable.
     */
    @Override
    public final void clear() {
        int j = 0;
        for (int i = this.head; i != -1 && j < this.count; i = this.nextIndices[i], j++) {
            SolverVariable solverVariable = ((SolverVariable[]) this.solver.visiting)[this.variableIds[i]];
            if (solverVariable != null) {
                solverVariable.removeFromRow(this.row);
            }
        }
        this.head = -1;
        this.tail = -1;
        this.full = false;
        this.count = 0;
    }

    /**
     * Works like addVariable but overwrites an existing weight instead of summing. Only a weight
     * of exactly 0 removes the term; there is no near-zero threshold, so 0.0001 is stored.
     */
    @Override
    public final void setVariable(SolverVariable solverVariable, float weight) {
        if (weight == 0.0F) {
            removeVariable(solverVariable, true);
            return;
        }
        if (this.head == -1) {
            this.head = 0;
            this.weights[this.head] = weight;
            this.variableIds[this.head] = solverVariable.id;
            this.nextIndices[this.head] = -1;
            solverVariable.usageCount++;
            solverVariable.addToRow(this.row);
            this.count++;
            if (!this.full) {
                this.tail++;
                if (this.tail >= this.variableIds.length) {
                    this.full = true;
                    this.tail = this.variableIds.length - 1;
                }
            }
            return;
        }
        int current = this.head;
        int previous = -1;
        int visited = 0;
        while (true) {
            if (current != -1 && visited < this.count) {
                // An existing term keeps its slot and position; only its weight changes.
                if (this.variableIds[current] == solverVariable.id) {
                    this.weights[current] = weight;
                    return;
                }
                if (this.variableIds[current] < solverVariable.id)
                    previous = current;
                current = this.nextIndices[current];
                visited++;
                continue;
            }
            int slot = this.tail + 1;
            if (this.full) {
                if (this.variableIds[this.tail] != -1) {
                    slot = this.variableIds.length;
                } else {
                    slot = this.tail;
                }
            }
            if (slot >= this.variableIds.length && this.count < this.variableIds.length) {
                for (int k = 0; k < this.variableIds.length; k++) {
                    if (this.variableIds[k] == -1) {
                        slot = k;
                        break;
                    }
                }
            }
            int target = slot;
            if (slot >= this.variableIds.length) {
                target = this.variableIds.length;
                this.capacity *= 2;
                this.full = false;
                this.tail = target - 1;
                this.weights = Arrays.copyOf(this.weights, this.capacity);
                this.variableIds = Arrays.copyOf(this.variableIds, this.capacity);
                this.nextIndices = Arrays.copyOf(this.nextIndices, this.capacity);
            }
            this.variableIds[target] = solverVariable.id;
            this.weights[target] = weight;
            if (previous != -1) {
                this.nextIndices[target] = this.nextIndices[previous];
                this.nextIndices[previous] = target;
            } else {
                this.nextIndices[target] = this.head;
                this.head = target;
            }
            solverVariable.usageCount++;
            solverVariable.addToRow(this.row);
            int newCount = this.count + 1;
            this.count = newCount;
            if (!this.full)
                this.tail++;
            // full is also set as soon as count fills the arrays, so the next insert takes the
            // reuse-or-grow path.
            if (newCount >= this.variableIds.length)
                this.full = true;
            if (this.tail >= this.variableIds.length) {
                this.full = true;
                this.tail = this.variableIds.length - 1;
            }
            return;
        }
    }
}
