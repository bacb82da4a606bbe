/* Stand-in for the host API (com.esri.arcgis.interop.extn.ServerObjectExtProperties): only the members this project calls. */
package com.esri.arcgis.interop.extn;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(java.lang.annotation.ElementType.TYPE)
public @interface ServerObjectExtProperties {

    String displayName() default "";

    String description() default "";

    String[] properties() default {};

}
