/*
 * Mutable wrapper holding one Transform reference in a public field.
 */
package com.elderex.indoorlocation.obfuscated;

import com.elderex.indoorlocation.implementation.content.resource.Transform;

public class TransformHolder {
    private static final String TAG = TransformHolder.class.getSimpleName();
    public Transform transform;

    public TransformHolder(Transform transform) {
        this.transform = transform;
    }
}
