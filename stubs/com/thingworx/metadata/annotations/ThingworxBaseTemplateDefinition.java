// Stand-in for the ThingWorx platform API; not part of the extension.
package com.thingworx.metadata.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ThingworxBaseTemplateDefinition {
	String name();
}
