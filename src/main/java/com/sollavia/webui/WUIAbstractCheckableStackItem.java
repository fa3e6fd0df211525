package com.sollavia.webui;

import android.os.Bundle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * This is the abstract class which all checkable items inherit from.
 *
 */
public abstract class WUIAbstractCheckableStackItem extends WUIStackItem {
    
    /**
     * This is basically the various possible values for the mode of the list.
     */
    public enum Behavior {
        
        NORMAL("normal"),
        UNIQUE("unique"),
        RADIO("radio"),
        NONE_OF_THE_ABOVE("noneOfTheAbove");
        
        public final String jsonValue;
        
        Behavior(final String jsonValue) {
            this.jsonValue = jsonValue;
        }
        
        /**
         * @param val Value in JSON.
         * @return The matching behavior. Defaults to {@link #NORMAL} if not found.
         */
        public static Behavior fromJSONValue(final String val) {
            for (final Behavior b: values()) {
                // Matching is on jsonValue. Null or unknown input falls through to NORMAL.
                if (b.jsonValue.equals(val)) return b;
            }
            return NORMAL;
        }
    }
    
    private static final String SAVED_VALUE = "Value";
    
    /**
     * @param stack Owning stack.
     * @param data JSON data.
     */
    public WUIAbstractCheckableStackItem(final WUIStack stack, final JSONObject data) {
        super(stack, data);
    }
    
    @Override
    public void getFormFields(Map<String,String> form) {
        
        // Items without an id add nothing to the form.
        if (getId() == null) return;
        
        // Several items may share an id, and each appends to what earlier items wrote, joined by
        // ';'. For example, "a" followed by "b;c" gives "a;b;c". The key is written even when it
        // stays empty.
        String val = form.get(getId());
        if (val == null) val = ""; 
        
        String curval = getCurrentValue();
        if (curval != null && !curval.isEmpty()) {
            
            if (!val.isEmpty())
                val += ";" + curval;
            else
                val = curval;
            
        }
        
        form.put(getId(), val);
        
    }
    
    /**
     * Returns the current value of the selected checkboxes.
     * @return Value of the selected checkboxes.
     */
    protected abstract String getCurrentValue();
    
    /**
     * Returns null for a null bundle. A missing or empty value yields a one-element list holding
     * "". The list has a fixed size.
     */
    protected static List<String> getSavedValues(Bundle state) {
        if (state == null) return null;
        return Arrays.asList(state.getString(SAVED_VALUE, "").split(";"));
    }
    
    @Override
    public void saveItemState(Bundle state) {
        // All items saving into the same bundle share one key, not keyed by id. Their values
        // accumulate in save order.
        String val = state.getString(SAVED_VALUE);
        if (val == null) val = "";
        
        String curval = getCurrentValue();
        if (curval != null && !curval.isEmpty()) {
            
            if (!val.isEmpty())
                val += ";" + curval;
            else
                val = curval;
            
        }
        
        state.putString(SAVED_VALUE, val);
    }
    
    /**
     * Unchecks all the possible options.
     */
    protected abstract void uncheckAll();
    
    /**
     * Fetches every {@link WUIAbstractCheckableStackItem} with the same id as this one, then uncheck them.
     */
    protected void doForAllUncheckAll() {
        // The loop includes this item itself. An item without an id has no group and unchecks
        // only itself.
        for (final WUIStackItem i: getStack().items) {
            if (i instanceof WUIAbstractCheckableStackItem) {
                WUIAbstractCheckableStackItem checkable = (WUIAbstractCheckableStackItem)i;
                if (getId() == null ? checkable == this : getId().equals(checkable.getId())) {
                    checkable.uncheckAll();
                }
            }
        }
    }
    
    /**
     * @return Number of checked options.
     */
    protected abstract int getCheckedCount();
    
    /**
     * Fetches every {@link WUIAbstractCheckableStackItem} with the same id as this one, then checks if at least one of them is checked.
     */
    protected void doForAllUpdateNoneOfTheAboveChecked() {
        
        // Two passes are used so the group total is complete before any flag is set.
        if (getId() == null) return;
        
        // loop, and find out if either of them is checked.
        int checked = 0;
        for (final WUIStackItem i: getStack().items) {
            
            if (i instanceof WUIAbstractCheckableStackItem) {
                WUIAbstractCheckableStackItem checkable = (WUIAbstractCheckableStackItem)i;
                if (getId().equals(checkable.getId())) {
                    checked += checkable.getCheckedCount();
                }
            }
            
        }
        
        // loop again, and set the checks appropriately
        for (final WUIStackItem i: getStack().items) {
            
            if (i instanceof WUIAbstractCheckableStackItem) {
                WUIAbstractCheckableStackItem checkable = (WUIAbstractCheckableStackItem)i;
                if (getId().equals(checkable.getId())) {
                    // "None of the above" is checked only when no item in the group has a checked
                    // option.
                    checkable.setNoneOfTheAboveChecked(checked == 0);
                }
            }
            
        }
    }
    
    /**
     * Sets "None of the above" checkbox checked or not.
     * @param value Whether or not to set it checked.
     */
    protected abstract void setNoneOfTheAboveChecked(boolean value);
    
    private static class IdData {
        public int checkedCount;
    }
    
    /**
     * For every id in the stack, checks if at least one {@link WUIAbstractCheckableStackItem} with that id is checked.
     *
     * @param stack Stack to update.
     */
    public static void doForStackUpdateNoneOfTheAboveChecked(final WUIStack stack) {
        
        // Count the checked options per id for the whole stack first, then set the flags.
        final Map<String, IdData> data = new HashMap<>();
        
        // loop, and find out if either of them is checked.
        for (final WUIStackItem i: stack.items) {
            
            if (i instanceof WUIAbstractCheckableStackItem) {
                WUIAbstractCheckableStackItem checkable = (WUIAbstractCheckableStackItem)i;
                if (checkable.getId() != null) {
                    
                    // The first item seen for an id creates its counter.
                    IdData iddat = data.get(checkable.getId());
                    if (iddat == null) {
                        iddat = new IdData();
                        data.put(checkable.getId(), iddat);
                    }
                    
                    iddat.checkedCount += checkable.getCheckedCount();
                    
                }
            }
            
        }
        
        // loop again, and set the checks appropriately
        for (final WUIStackItem i: stack.items) {
            
            if (i instanceof WUIAbstractCheckableStackItem) {
                WUIAbstractCheckableStackItem checkable = (WUIAbstractCheckableStackItem)i;
                if (checkable.getId() != null) {
                    // Every item with a non-null id got an entry in the first pass, so get never
                    // returns null here.
                    checkable.setNoneOfTheAboveChecked(data.get(checkable.getId()).checkedCount == 0);
                }
            }
            
        }
    }
    
}
