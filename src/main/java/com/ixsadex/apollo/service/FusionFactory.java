/*
 * Declares a factory that builds a FusionSystem from a configuration and extra Guice modules.
 * FusionSystem is an immutable pair holding a Guice injector and its Governator lifecycle manager.
 * Equality, hashing and toString use both members and accept nulls.
 */
package com.ixsadex.apollo.service;

import com.google.inject.Injector;
import com.google.inject.Module;
import com.netflix.governator.lifecycle.LifecycleManager;

import java.util.List;

import org.apache.commons.configuration.AbstractConfiguration;

public interface FusionFactory {
    FusionSystem createSystem(AbstractConfiguration configuration, List<Module> additionalModules);
    
    class FusionSystem {
        private final Injector injector;
        private final LifecycleManager lifecycleManager;
    
        /**
         * Either argument may be null; every method below tolerates null members.
         */
        public FusionSystem(Injector injector, LifecycleManager lifecycleManager) {
            this.injector = injector;
            this.lifecycleManager = lifecycleManager;
        }
    
        public Injector getInjector() {
            return injector;
        }
    
        public LifecycleManager getLifecycleManager() {
            return lifecycleManager;
        }
    
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // The instanceof test also rejects null, and it lets a subclass instance compare equal
            // when both members match.
            if (!(o instanceof FusionSystem)) return false;
        
            FusionSystem that = (FusionSystem) o;
        
            // Two null injectors count as equal, matching hashCode's use of 0 for null.
            if (injector != null ? !injector.equals(that.injector) : that.injector != null) return false;
            if (lifecycleManager != null ? !lifecycleManager.equals(that.lifecycleManager) : that.lifecycleManager != null)
                return false;
        
            return true;
        }
    
        @Override
        public int hashCode() {
            // Uses the usual 31-multiplier combination with 0 for null. For example, both members
            // null gives 31 * 0 + 0 = 0.
            int result = injector != null ? injector.hashCode() : 0;
            result = 31 * result + (lifecycleManager != null ? lifecycleManager.hashCode() : 0);
            return result;
        }
    
        @Override
        public String toString() {
            return "FusionSystem{" +
                    "injector=" + injector +
                    ", lifecycleManager=" + lifecycleManager +
                    '}';
        }
    }
}
