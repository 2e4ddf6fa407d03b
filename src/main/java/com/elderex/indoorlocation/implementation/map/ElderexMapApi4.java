/*
 * Map variant whose "navigation_graph" JSON field is read as the compact ElderexNavGraphApi4 form.
 */
package com.elderex.indoorlocation.implementation.map;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.bluelinelabs.logansquare.annotation.OnJsonParseComplete;
import com.elderex.indoorlocation.implementation.navgraph.ElderexNavGraphApi4;

@JsonObject
public class ElderexMapApi4 extends ElderexMap {

    @JsonField(name = "navigation_graph")
    public ElderexNavGraphApi4 nav_graph;
    
    @Override
    @OnJsonParseComplete
    final void onJsonParseComplete(){
        // The parsed graph is stored in the inherited navigationGraph first, so it is set by the
        // time the parent hook runs.
        this.navigationGraph = nav_graph;
        super.onJsonParseComplete();
    }

}
