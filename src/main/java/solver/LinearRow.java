/*
 * Represents one row of a linear system as constant = constantValue + the sum of its weighted
 * variables, with the terms held in a RowVariables store. Builder methods set up difference, sum
 * and error forms. pivot makes a chosen variable the row's constant and rescales the row.
 * updateFromRow and removeFromRow substitute another row, or a fixed variable's value, into this
 * one and flag the row and the system when no terms remain.
 */
package solver;


import java.util.ArrayList;

public class LinearRow implements LinearSystem.Row {
    /**
     * Variable this row is solved for, or null when there is none.
     */
    public SolverVariable constant = null;
    public float constantValue = 0.0f;
    public final ArrayList<SolverVariable> variables = new ArrayList<>();
    /**
     * Set when a substitution leaves the row with no terms; the system's dirty flag is raised at
     * the same time.
     */
    public boolean emptied = false;
    /**
     * The DependencyGraph constructor fills this with an ArrayRowVariables; the no-argument
     * constructor leaves it null.
     */
    public RowVariables rowVariables;

    public interface RowVariables {
        void addVariable(SolverVariable solverVariable, float f, boolean z);

        void clear();

        void divideAll(float f);

        float getCoefficient(SolverVariable solverVariable);

        float getValueAt(int i);

        SolverVariable getVariableAt(int i);

        boolean containsVariable(SolverVariable solverVariable);

        void negateAll();

        float removeVariable(SolverVariable solverVariable, boolean z);

        void setVariable(SolverVariable solverVariable, float f);

        int size();

        float substituteRow(LinearRow linearRow, boolean z);
    }

    public LinearRow() {
    }

    public LinearRow(DependencyGraph dependencyGraph) {
        this.rowVariables = new ArrayRowVariables(this, dependencyGraph);
    }

    /**
     * Returns the type 3 or 4 variable with the most negative weight, skipping excluded ids and
     * skipVariable. For example, weights -1 and -3 pick the -3 variable. Ties keep the first one
     * found, and the result is null when no eligible weight is below zero.
     */
    public final SolverVariable pickPivotCandidate(boolean[] excluded, SolverVariable skipVariable) {
        int size = this.rowVariables.size();
        SolverVariable candidate = null;
        float minWeight = 0.0f;
        for (int i = 0; i < size; i++) {
            float weight = this.rowVariables.getValueAt(i);
            if (weight < 0.0F) {
                SolverVariable solverVariable = this.rowVariables.getVariableAt(i);
                if ((excluded == null || !excluded[solverVariable.id]) && solverVariable != skipVariable && (solverVariable.type == 3 || solverVariable.type == 4) && weight < minWeight) {
                    minWeight = weight;
                    candidate = solverVariable;
                }
            }
        }
        return candidate;
    }

    public final void addError(LinearSystem system, int strength) {
        // Creates two error variables of the given strength, giving one weight +1 and the other
        // -1.
        this.rowVariables.setVariable(system.createErrorVariable(strength), 1.0F);
        this.rowVariables.setVariable(system.createErrorVariable(strength), -1.0F);
    }

    /**
     * Builds -first + second - third with constantValue set to margin. A negative margin stores
     * its absolute value and flips every sign, so margin -5 gives 5 and first - second + third. A
     * zero margin leaves constantValue as it was.
     */
    public final void addThreeVariableDifference(SolverVariable first, SolverVariable second, SolverVariable third, int margin) {
        boolean negated = false;
        if (margin != 0) {
            if (margin < 0) {
                margin *= -1;
                negated = true;
            }
            this.constantValue = margin;
        }
        if (!negated) {
            this.rowVariables.setVariable(first, -1.0F);
            this.rowVariables.setVariable(second, 1.0F);
            this.rowVariables.setVariable(third, -1.0F);
            return;
        }
        this.rowVariables.setVariable(first, 1.0F);
        this.rowVariables.setVariable(second, -1.0F);
        this.rowVariables.setVariable(third, 1.0F);
    }

    /**
     * Follows the same scheme as the difference form with third added: -first + second + third, or
     * every sign flipped for a negative margin.
     */
    public final void addThreeVariableSum(SolverVariable first, SolverVariable second, SolverVariable third, int margin) {
        boolean negated = false;
        if (margin != 0) {
            if (margin < 0) {
                margin *= -1;
                negated = true;
            }
            this.constantValue = margin;
        }
        if (!negated) {
            this.rowVariables.setVariable(first, -1.0F);
            this.rowVariables.setVariable(second, 1.0F);
            this.rowVariables.setVariable(third, 1.0F);
            return;
        }
        this.rowVariables.setVariable(first, 1.0F);
        this.rowVariables.setVariable(second, -1.0F);
        this.rowVariables.setVariable(third, -1.0F);
    }

    @Override
    public SolverVariable getPivotCandidate(boolean[] excluded) {
        return pickPivotCandidate(excluded, null);
    }

    public boolean isEmpty() {
        return (this.constant == null && this.constantValue == 0.0f && this.rowVariables.size() == 0);
    }

    /**
     * Substitutes source, whose constant appears in this row, carrying its value across with the
     * factor from substituteRow; e.g. f = 2 and a source value of 3 add 6. With updateRows set,
     * source.constant must be non-null, since this row is unlinked from it.
     */
    public void updateFromRow(LinearSystem system, LinearRow source, boolean updateRows) {
        float f = this.rowVariables.substituteRow(source, updateRows);
        this.constantValue += source.constantValue * f;
        if (updateRows)
            source.constant.removeFromRow(this);
        // Only a row that has a constant is flagged here.
        if (this.constant != null && this.rowVariables.size() == 0) {
            this.emptied = true;
            system.dirty = true;
        }
    }

    /**
     * Makes solverVariable the row's constant, so that variable must have a nonzero weight in the
     * row. Any old constant moves into the terms with weight -1 and its index is reset to -1. The
     * new variable's weight c is removed and the row is divided by -c. For example, x = ... from 0
     * = 4 + 2x - y gives f = -2, so x = -2 + 0.5y.
     */
    public final void pivot(SolverVariable solverVariable) {
        if (this.constant != null) {
            this.rowVariables.setVariable(this.constant, -1.0F);
            this.constant.index = -1;
            this.constant = null;
        }
        float f = this.rowVariables.removeVariable(solverVariable, true) * -1.0F;
        this.constant = solverVariable;
        // A factor of exactly 1 needs no rescaling.
        if (f == 1.0F)
            return;
        this.constantValue /= f;
        this.rowVariables.divideAll(f);
    }

    /**
     * Folds a restricted variable's value into constantValue and drops its term; unrestricted
     * variables are left in place. For example, a coefficient of 3 and a value of 2 add 6.
     */
    public final void removeFromRow(LinearSystem system, SolverVariable solverVariable, boolean updateRows) {
        if (!solverVariable.restricted)
            return;
        float f = this.rowVariables.getCoefficient(solverVariable);
        this.constantValue += solverVariable.value * f;
        this.rowVariables.removeVariable(solverVariable, updateRows);
        if (updateRows)
            solverVariable.removeFromRow(this);
        // Unlike updateFromRow, this flags the row even when it has no constant.
        if (this.rowVariables.size() == 0) {
            this.emptied = true;
            system.dirty = true;
        }
    }

    @Override
    public String toString() {
        // Writes constant = value followed by signed terms. Unit weights appear without a number,
        // and 0.0 is appended when nothing follows the equals sign.
        String str = (this.constant == null ? "0" : "" + this.constant) + " = ";
        boolean hasTerms = false;
        if (this.constantValue != 0.0F) {
            str = str + this.constantValue;
            hasTerms = true;
        }
        int size = this.rowVariables.size();
        for (int i = 0; i < size; i++) {
            SolverVariable solverVariable = this.rowVariables.getVariableAt(i);
            if (solverVariable == null)
                continue;
            float weight = this.rowVariables.getValueAt(i);
            if (weight == 0.0F)
                continue;
            String name = solverVariable.toString();
            if (!hasTerms) {
                if (weight < 0.0F) {
                    str = str + "- ";
                    weight *= -1.0F;
                }
            } else if (weight > 0.0F) {
                str = str + " + ";
            } else {
                str = str + " - ";
                weight *= -1.0F;
            }
            if (weight == 1.0F) {
                str = str + name;
            } else {
                str = str + weight + " " + name;
            }
            hasTerms = true;
        }
        return hasTerms ? str : str + "0.0";
    }
}
