package org.simpleframework.xml.core;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLStreamException;

import org.simpleframework.xml.strategy.f_2;
import org.simpleframework.xml.strategy.g_2;
import org.simpleframework.xml.stream.m;

class l1 extends t0 {

   public l1(d0 source, f_2 style) {
      super(source, style);
   }
   
   private boolean j(Class type) {
      return Map.class.isAssignableFrom(type);
   }
   
   @Override
   public Object b() throws IllegalAccessException, java.lang.InstantiationException, InstantiationException {
      Class type = d();
      Class real = type;
      
      if(!t0.f(type)) {
         real = g(type);
      }
      if(!j(real)) {
         throw new InstantiationException("Invalid map %s for %s", new Object[] { type, d });
      }    
      return real.newInstance();
   }

   public Class g(Class type) throws InstantiationException {
      if(type.isAssignableFrom(HashMap.class)) {
         return HashMap.class;
      } else if(type.isAssignableFrom(TreeMap.class)) {
         return TreeMap.class;
      } 
      throw new InstantiationException("Cannot instantiate %s for %s",  new Object[] { type, d });
   }

   public b1 h(g_2 detail) throws InstantiationException {
      Class type = detail.getType();
      
      if(!t0.f(type)) {
         type = g(type);
      }
      if(!j(type)) {
         throw new InstantiationException("Invalid map %s for %s", new Object[] { type, d });
      }
      return new e0(a, detail, type);
   }

   public b1 i(m node) throws ClassNotFoundException, XMLStreamException, PersistenceException {                                          
      g_2 detail = c(node);
      Class type = d();
      
      if(detail != null) {
         return h(detail);
      }
      if(!t0.f(type)) {
         type = g(type);
      }
      if(!j(type)) {
        throw new InstantiationException("Invalid map %s for %s", new Object[] { type, d });
      }
      return a.b(type);
   }
}
