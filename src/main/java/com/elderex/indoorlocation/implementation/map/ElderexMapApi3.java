/*
 * Map variant whose navigation graph comes from a "navigation_graph" JSON field read as an
 * ElderexNavGraphApi3.
 */
package com.elderex.indoorlocation.implementation.map;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.bluelinelabs.logansquare.annotation.OnJsonParseComplete;
import com.elderex.indoorlocation.implementation.navgraph.ElderexNavGraphApi3;

@JsonObject
public class ElderexMapApi3 extends ElderexMap {

    @JsonField(name = "navigation_graph")
    public ElderexNavGraphApi3 nav_graph;
    
    @Override
    @OnJsonParseComplete
    final void onJsonParseComplete(){
        // Copies the parsed graph into the inherited navigationGraph before the parent hook runs;
        // it is null when the field was absent.
        this.navigationGraph = nav_graph;
        super.onJsonParseComplete();
    }

}
