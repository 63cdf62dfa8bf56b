package com.valrenix.afrimus.models;

import java.util.ArrayList;

/**
 * Defines a list of cloud data
 */
public class ListCloudData  {
    private ArrayList<CloudData> results;

    public ArrayList<CloudData> getResults() {
        return results;
    }

    public void setResults(ArrayList<CloudData> results) {
        this.results = results;
    }

    /**
     * An Helper method for getting the total cloud values
     * @return the sum of all cloud values, or 0 when there are no results
     */
    public long getTotalCloudValues(){
        // The sum is a long so two values of 2,000,000,000 give 4,000,000,000 instead of
        // overflowing int.
        long total = 0;
        if(results != null){
            for (CloudData cloudData : results) {
                total += cloudData.getCloud_value();
            }
        }
        return total;
    }
}
