/*
 * Orders process entries by display name with String.compareTo, treating a pair as equal whenever
 * the comparison throws, as with a null name.
 */
package com.belvirix.mechanic.processkiller;

import java.util.Comparator;

public class ProcessNameCompare implements Comparator<ProcessDetails>{
    @Override
    public int compare(ProcessDetails object1, ProcessDetails object2) {
    	int i = 0;
    	try {
    		i = object1.getName().compareTo(object2.getName());
    	} catch (Exception e){}
    	return i;
    }
}
