package com.valnetor.batterycheck.util;

import java.util.Hashtable;

/**
 * Process-wide key-to-object store. Each take returns the object and removes it, so a put is
 * consumed at most once.
 */
public class TransientObjectStore
{
   private Hashtable entries;
   private static TransientObjectStore instance;
    
   private TransientObjectStore()
   {
       entries = new Hashtable();
   }
   
   private static TransientObjectStore getInstance()
   {
      if (instance == null)
      {
         instance = new TransientObjectStore();
      }
      
      return instance;
   }

   /*
    * Puts an object into transient store under the given key.
    * 
    * @param transientObj The object to hold in transient store
    * @param key The key of the object.
    */
   public static void put(Object transientObj, String key)
   {
      // Hashtable rejects a null key or value with NullPointerException. Putting again under the
      // same key replaces the earlier object.
      getInstance().entries.put(key, transientObj);
   }
	/*
    * Gets an object from transient store by its key and removes it.
    * 
    * @param key The key of the object.
    */
   public static Object take(String key)
   {
      TransientObjectStore store = getInstance();
      Object result = store.entries.get(key);
      getInstance().entries.remove(key);
      return result;
   }
   
   
}
