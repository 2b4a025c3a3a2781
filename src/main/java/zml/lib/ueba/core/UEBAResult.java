/*
 * Pairs a JSON array of results with the use case that produced them.
 */
package zml.lib.ueba.core;

import org.json.JSONArray;

public class UEBAResult {
    
    UseCase useCase;
    JSONArray result;

    private UEBAResult() {

    }

    public UEBAResult(JSONArray result, UseCase useCase) {
        this.useCase = useCase;
        this.result = result;
    }

}
