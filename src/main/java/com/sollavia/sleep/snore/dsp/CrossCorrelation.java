package com.sollavia.sleep.snore.dsp;

import java.util.ArrayList;

public class CrossCorrelation {

	/**
	 * This method calculates the auto-correlation for an arrayList of i-elements.
	 * @param ftr is the ArrayList that stores the i-elements
	 * @return an vector that contains the auto-correlation. Lets call that vector R, the
	 * auto-correlation that this method returns is R(0), R(1), R(2) ... R(i-1).
	 */

	public static double[] calcula(ArrayList<Float> ftr){
	   
		// R has one value per lag, from 0 to N-1. An empty list returns an empty array.
		double []R= new double[ftr.size()];
		
	    int p, i; //i -> index of array
		int N=ftr.size();
		double mx=0, my=0, vx=0, vy=0;		
					
	    for(i=0;i<N;i++){
	        mx+=ftr.get(i); //calculating average
	        my+=ftr.get(i); //calculating average
	    }	    
	    mx/= N;
	    my/= N;
						 
	    for(i=0;i<N;i++){		
	    	vx+=(ftr.get(i)-mx)*(ftr.get(i)-mx); //variation of x
	    	vy+=(ftr.get(i)-my)*(ftr.get(i)-my); //variation of y	
	    }
	    // Both means and both sums come from the same list, so var equals vx and R[0] comes out as
	    // exactly 1. A constant list makes var 0, and every R becomes 0/0 = NaN.
	    double var=Math.sqrt(vx*vy);	    
	   	    
	    //calculating auto-correlation:
	    for(p=0;p<N;p++){    	
	    	double r=0;	    
	    	for(i=0;i<N;i++){	    
	    		// i+p is never negative. The check only stops the sum at the end of the list, so
	    		// lag p sums N-p products.
	    		if(i+p<0 || i+p>=N)	    	
	    			continue;
	    	  	r+=(ftr.get(i)-mx)*(ftr.get(i+p)-my);	    	
	    	}	    
	        R[p]=r/var;	        
	    }	
		return R;//devolve o autocorrelograma	    
	}
}
