/*
 * Tells the shared auto-loading module to scan for classes annotated with FunctionName and to
 * treat them as AggregationFunctionBuilder types, the type whose set AggregationFunctionFactory
 * takes in its constructor.
 */
package com.ixsadex.apollo.service.aggregation;

import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.service.AutoLoadingModule;
import com.ixsadex.apollo.service.aggregation.functions.FunctionName;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;

@AutoBindSingleton
public class AggregatorFunctionLoadingModule extends AutoLoadingModule {

  @Override
  protected Collection<Class<? extends Annotation>> getAnnotationsToScanFor() {
    Collection<Class<? extends Annotation>> annotations = new ArrayList<>();
    annotations.add(FunctionName.class);
    return annotations;
  }

  @Override
  protected TypeLiteral<?> getBaseClass() {
    // Guice reads the bound type from this anonymous TypeLiteral subclass.
    return new TypeLiteral<AggregationFunctionBuilder>(){};
  }

}
