// Stand-in for the maker's processor API: plug-in types and the annotations that the host reads
// off a plug-in's methods.
package com.cattura.share.processor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface Processor {
    enum TYPE {
        SOURCE, PROCESS, WRITE, INTEGRATION
    }

    /**
     * The method receives the host's events of this type.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface Subscribe {
        Class<?> type();
    }

    interface Factory {
        /**
         * The method is a service that the host offers under this name, or the method's name.
         */
        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.METHOD)
        @interface Service {
            String name() default "";

            @Retention(RetentionPolicy.RUNTIME)
            @Target(ElementType.PARAMETER)
            @interface Parameter {
                String name();
            }
        }
    }
}
