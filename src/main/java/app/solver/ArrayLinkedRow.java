/*
 * Stores one sparse linear row as parallel arrays of variable ids, coefficients and next-slot
 * links, forming a singly linked list kept in ascending id order from head. Every insert and
 * removal goes through the slot bookkeeping of lastIndex, full and -1 markers, updates the
 * variable's usageCount and calls addToRow or removeFromRow for the owning LinearRow. addRow
 * substitutes another row into this one by repeated addToVariable calls, and getVariable maps
 * stored ids back to objects through the VariablePool's indexedVariables.
 */
package app.solver;

import java.util.Arrays;

public class ArrayLinkedRow implements LinearRow.RowInterface {
  /**
   * Coefficients strictly between -0.001 and 0.001 count as zero in addToVariable.
   */
  private static float EPSILON = 0.001f;
  /**
   * Number of linked entries; every walk stops after this many steps as well as at -1.
   */
  int currentSize = 0;
  private int capacity = 8;
  private SolverVariable pivotVariable = null;
  /**
   * A slot holding -1 in variableIds is free; slot order and list order differ, so lookups walk
   * nextIndices from head.
   */
  private int[] variableIds = new int[8];
  private int[] nextIndices = new int[8];
  private float[] values = new float[8];
  /**
   * head is the first slot of the list, -1 when empty; lastIndex is the highest slot handed out
   * while not full, and once full it records the most recently freed slot for reuse.
   */
  private int head = -1;
  private int lastIndex = -1;
  private boolean full = false;
  private final LinearRow row;
  protected final VariablePool variablePool;

  ArrayLinkedRow(LinearRow linearRow, VariablePool variablePool) {
    this.row = linearRow;
    this.variablePool = variablePool;
  }

  @Override
  public float getValueAt(int index) {
    // index counts list positions, not array slots; positions at or past currentSize yield 0.
    int current = this.head;
    for (int i = 0; current != -1 && i < this.currentSize; i++) {
      if (i == index) {
        return this.values[current];
      }
      current = this.nextIndices[current];
    }
    return 0.0f;
  }

  @Override
  public float addRow(LinearRow anotherRow, boolean removeFromVariables) {
    float currentValue = getVariableValue(anotherRow.variable);
    removeVariable(anotherRow.variable, removeFromVariables);
    LinearRow.RowInterface otherVariables = anotherRow.variables;
    int otherVarCount = otherVariables.getSize();
    for (int i = 0; i < otherVarCount; i++) {
      SolverVariable otherVar = otherVariables.getVariable(i);
      float otherValue = otherVariables.getVariableValue(otherVar);
      addToVariable(otherVar, otherValue * currentValue, removeFromVariables);
    }
    return currentValue;
  }

  @Override
  public final float removeVariable(SolverVariable solverVariable, boolean removeFromRow) {
    if (this.pivotVariable == solverVariable) {
      this.pivotVariable = null;
    }
    int current = this.head;
    if (current == -1) {
      return 0.0f;
    }
    int previous = -1;
    int i;
    for (i = 0; current != -1 && i < this.currentSize; i++) {
      if (this.variableIds[current] == solverVariable.id) {
        if (current == this.head) {
          this.head = this.nextIndices[current];
        } else {
          this.nextIndices[previous] = this.nextIndices[current];
        }
        if (removeFromRow) {
          solverVariable.removeFromRow(this.row);
        }
        solverVariable.usageCount--;
        this.currentSize--;
        this.variableIds[current] = -1;
        if (this.full) {
          // Once the arrays are full, the freed slot becomes the next insertion target.
          this.lastIndex = current;
        }
        return this.values[current];
      }
      previous = current;
      current = this.nextIndices[current];
    }
    return 0.0f;
  }

  @Override
  public final void clear() {
    int current = this.head;
    int i = 0;
    while (current != -1 && i < this.currentSize) {
      SolverVariable variable = this.variablePool.indexedVariables[this.variableIds[current]];
      if (variable != null) {
        variable.removeFromRow(this.row);
      }
      current = this.nextIndices[current];
      i++;
    }
    this.head = -1;
    this.lastIndex = -1;
    this.full = false;
    this.currentSize = 0;
  }

  @Override
  public final void putVariable(SolverVariable solverVariable, float value) {
    // A zero coefficient removes the entry instead of storing it, and also detaches the variable
    // from the row.
    if (value == 0.0f) {
      removeVariable(solverVariable, true);
      return;
    }

    int current = this.head;
    // An empty list always restarts at slot 0.
    if (current == -1) {
      this.head = 0;
      this.values[this.head] = value;
      this.variableIds[this.head] = solverVariable.id;
      this.nextIndices[this.head] = -1;
      solverVariable.usageCount++;
      solverVariable.addToRow(this.row);
      this.currentSize++;
      if (!this.full) {
        this.lastIndex++;
      }

      if (this.lastIndex >= this.variableIds.length) {
        this.full = true;
        this.lastIndex = this.variableIds.length - 1;
      }
      return;
    }
    int i = 0;
    int previous = -1;
    while (current != -1 && i < this.currentSize) {
      // An existing entry only has its value replaced, with no change to usageCount.
      if (this.variableIds[current] == solverVariable.id) {
        this.values[current] = value;
        return;
      }
      // Because the list is sorted, previous ends as the last entry with a smaller id, the node
      // after which the new one is linked.
      if (this.variableIds[current] < solverVariable.id) {
        previous = current;
      }
      current = this.nextIndices[current];
      i++;
    }
    // Slot choice: the one after lastIndex while not full; when full, the slot at lastIndex if it
    // was freed; otherwise the first -1 slot if room is left; failing all of these, the arrays
    // grow.
    int targetIndex = this.lastIndex + 1;
    if (this.full) {
      if (this.variableIds[this.lastIndex] != -1) {
        targetIndex = this.variableIds.length;
      } else {
        targetIndex = this.lastIndex;
      }
    }

    if (targetIndex >= this.variableIds.length && this.currentSize < this.variableIds.length) {
      for (int idx = 0; idx < this.variableIds.length; idx++) {
        if (this.variableIds[idx] == -1) {
          targetIndex = idx;
          break;
        }
      }
    }

    if (targetIndex >= this.variableIds.length) {
      targetIndex = this.variableIds.length;
      // Growing doubles all three arrays and uses the first new slot; with 8 slots used, the entry
      // goes to slot 8 of 16 and lastIndex moves from 7 to 8.
      this.capacity *= 2;
      this.full = false;
      this.lastIndex = targetIndex - 1;
      this.values = Arrays.copyOf(this.values, this.capacity);
      this.variableIds = Arrays.copyOf(this.variableIds, this.capacity);
      this.nextIndices = Arrays.copyOf(this.nextIndices, this.capacity);
    }

    this.variableIds[targetIndex] = solverVariable.id;
    this.values[targetIndex] = value;
    if (previous != -1) {
      this.nextIndices[targetIndex] = this.nextIndices[previous];
      this.nextIndices[previous] = targetIndex;
    } else {
      this.nextIndices[targetIndex] = this.head;
      this.head = targetIndex;
    }
    solverVariable.usageCount++;
    solverVariable.addToRow(this.row);
    this.currentSize++;
    if (!this.full) {
      this.lastIndex++;
    }

    // full is set as soon as the entry count reaches the array length.
    if (this.currentSize >= this.variableIds.length) {
      this.full = true;
    }

    if (this.lastIndex >= this.variableIds.length) {
      this.full = true;
      this.lastIndex = this.variableIds.length - 1;
    }
  }

  @Override
  public boolean hasVariable(SolverVariable solverVariable) {
    int current = this.head;
    if (current == -1) {
      return false;
    }
    int i = 0;
    while (current != -1 && i < this.currentSize) {
      if (this.variableIds[current] == solverVariable.id) {
        return true;
      }
      current = this.nextIndices[current];
      i++;
    }
    return false;
  }

  @Override
  public void addToVariable(SolverVariable variable, float value, boolean removeFromVariables) {
    // Adds value to the variable's coefficient, inserting a new sorted entry when absent;
    // increments within EPSILON are dropped.
    if (value > -EPSILON && value < EPSILON) {
      return;
    }
    int current = this.head;
    int previous = -1;
    int targetIndex;
    if (current == -1) {
      this.head = 0;
      this.values[this.head] = value;
      this.variableIds[this.head] = variable.id;
      this.nextIndices[this.head] = -1;
      variable.usageCount++;
      variable.addToRow(this.row);
      this.currentSize++;
      if (!this.full) {
        this.lastIndex++;
      }

      if (this.lastIndex >= this.variableIds.length) {
        this.full = true;
        this.lastIndex = this.variableIds.length - 1;
      }
      return;
    } else {
      int total = 0;
      while (current != -1 && total < this.currentSize) {
        if (this.variableIds[current] != variable.id) {
          if (this.variableIds[current] < variable.id) {
            previous = current;
          }
          current = this.nextIndices[current];
          total++;
        } else {
          float newValue = this.values[current] + value;
          // Sums that land within EPSILON snap to zero and unlink the entry: 0.5 plus -0.4995
          // leaves 0.0005, which removes it. usageCount drops either way, while
          // removeFromVariables decides whether the variable is detached from the row.
          if (newValue > -EPSILON && newValue < EPSILON) {
            newValue = 0.0f;
          }
          this.values[current] = newValue;
          if (newValue == 0.0f) {
            if (current == this.head) {
              this.head = this.nextIndices[current];
            } else {
              this.nextIndices[previous] = this.nextIndices[current];
            }
            if (removeFromVariables) {
              variable.removeFromRow(this.row);
            }
            if (this.full) {
              this.lastIndex = current;
            }
            variable.usageCount--;
            this.currentSize--;
          }
          return;
        }
      }
    }
    // Same slot choice and growth as in putVariable.
    targetIndex = this.lastIndex + 1;
    if (this.full) {
      if (this.variableIds[this.lastIndex] != -1) {
        targetIndex = this.variableIds.length;
      } else {
        targetIndex = this.lastIndex;
      }
    }
    if (targetIndex >= this.variableIds.length && this.currentSize < this.variableIds.length) {
      for (int idx = 0; idx < this.variableIds.length; idx++) {
        if (this.variableIds[idx] == -1) {
          targetIndex = idx;
          break;
        }
      }
    }
    if (targetIndex >= this.variableIds.length) {
      targetIndex = this.variableIds.length;
      this.capacity *= 2;
      this.full = false;
      this.lastIndex = targetIndex - 1;
      this.values = Arrays.copyOf(this.values, this.capacity);
      this.variableIds = Arrays.copyOf(this.variableIds, this.capacity);
      this.nextIndices = Arrays.copyOf(this.nextIndices, this.capacity);
    }

    this.variableIds[targetIndex] = variable.id;
    this.values[targetIndex] = value;
    if (previous != -1) {
      this.nextIndices[targetIndex] = this.nextIndices[previous];
      this.nextIndices[previous] = targetIndex;
    } else {
      this.nextIndices[targetIndex] = this.head;
      this.head = targetIndex;
    }
    variable.usageCount++;
    variable.addToRow(this.row);
    this.currentSize++;
    if (!this.full) {
      this.lastIndex++;
    }

    if (this.lastIndex >= this.variableIds.length) {
      this.full = true;
      this.lastIndex = this.variableIds.length - 1;
    }
  }

  @Override
  public int getSize() {
    return this.currentSize;
  }

  @Override
  public SolverVariable getVariable(int index) {
    int current = this.head;
    int i = 0;
    while (current != -1 && i < this.currentSize) {
      if (i == index) {
        // Stored ids index straight into the pool's indexedVariables array.
        return this.variablePool.indexedVariables[this.variableIds[current]];
      }
      current = this.nextIndices[current];
      i++;
    }
    return null;
  }

  @Override
  public final float getVariableValue(SolverVariable solverVariable) {
    int current = this.head;
    int i = 0;
    while (current != -1 && i < this.currentSize) {
      if (this.variableIds[current] == solverVariable.id) {
        return this.values[current];
      }
      current = this.nextIndices[current];
      i++;
    }
    return 0.0f;
  }

  @Override
  public void divideBy(float divisor) {
    int current = this.head;
    int i = 0;
    while (current != -1 && i < this.currentSize) {
      this.values[current] = this.values[current] / divisor;
      current = this.nextIndices[current];
      i++;
    }
  }

  @Override
  public void negate() {
    int current = this.head;
    int i = 0;
    while (current != -1 && i < this.currentSize) {
      this.values[current] = this.values[current] * -1.0f;
      current = this.nextIndices[current];
      i++;
    }
  }

  @Override
  public String toString() {
    int next = this.head;
    String result = "";
    int count = 0;
    while (next != -1 && count < this.currentSize) {
      result = result + " -> ";
      result = result + this.values[next] + " : ";
      result = result + this.variablePool.indexedVariables[this.variableIds[next]];
      next = this.nextIndices[next];
      count++;
    }
    return result;
  }
}
