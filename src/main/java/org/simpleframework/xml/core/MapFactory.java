/*
 * Picks a concrete Map class for a declared or overridden type and builds it as a plain object or
 * as an Instance. Each path starts from a class, swaps a non-instantiable one for HashMap or
 * TreeMap through getConversion, and then rejects anything that does not implement Map with an
 * InstantiationException. The node-based getInstance prefers an override Value read from the node
 * over the factory's own type, and in that case hands off to the Value-based overload.
 */
package org.simpleframework.xml.core;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.simpleframework.xml.strategy.Type;
import org.simpleframework.xml.strategy.Value;
import org.simpleframework.xml.stream.InputNode;

class MapFactory extends Factory {

   public MapFactory(Context source, Type style) {
      super(source, style);
   }
   
   private boolean isMap(Class type) {
      return Map.class.isAssignableFrom(type);
   }
   
   @Override
   public Object getInstance() throws IllegalAccessException, java.lang.InstantiationException, InstantiationException {
      Class type = getType();
      Class real = type;
      
      if(!Factory.isInstantiable(type)) {
         real = getConversion(type);
      }
      // The Map check also runs when no conversion happened, so a concrete class that is not a map
      // is rejected here.
      if(!isMap(real)) {
         throw new InstantiationException("Invalid map %s for %s", new Object[] { type, this.type });
      }    
      return real.newInstance();
   }

   public Class getConversion(Class type) throws InstantiationException {
      // HashMap is tried first, so a plain Map interface gets HashMap, while SortedMap (not
      // assignable from HashMap) falls through to TreeMap; any other type fails.
      if(type.isAssignableFrom(HashMap.class)) {
         return HashMap.class;
      } else if(type.isAssignableFrom(TreeMap.class)) {
         return TreeMap.class;
      } 
      throw new InstantiationException("Cannot instantiate %s for %s",  new Object[] { type, this.type });
   }

   public Instance getInstance(Value detail) throws Exception {
      Class type = detail.getType();
      
      if(!Factory.isInstantiable(type)) {
         type = getConversion(type);
      }
      if(!isMap(type)) {
         throw new InstantiationException("Invalid map %s for %s", new Object[] { type, this.type });
      }
      return new ConversionInstance(context, detail, type);
   }

   public Instance getInstance(InputNode node) throws Exception {                                          
      Value detail = getOverride(node);
      Class type = getType();
      
      // An override from the node wins, so the declared type from getType is ignored in that case.
      if(detail != null) {
         return getInstance(detail);
      }
      if(!Factory.isInstantiable(type)) {
         type = getConversion(type);
      }
      if(!isMap(type)) {
        throw new InstantiationException("Invalid map %s for %s", new Object[] { type, this.type });
      }
      return context.getInstance(type);
   }
}
