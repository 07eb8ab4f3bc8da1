// Stand-in for the Facebook SDK's GraphRequestBatch (facebook-core, a sign-in service that can't be
// had here): runs its requests against the stand-in Graph (see GraphRequest).
package com.facebook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GraphRequestBatch {
    private final List<GraphRequest> requests = new ArrayList<>();

    public GraphRequestBatch(GraphRequest... requests) {
        this.requests.addAll(Arrays.asList(requests));
    }

    public boolean add(GraphRequest request) {
        return requests.add(request);
    }

    /**
     * Runs each request on its own; the SDK sends the batch as one request.
     */
    public void executeAsync() {
        for (GraphRequest request : requests) {
            request.executeAsync();
        }
    }
}
