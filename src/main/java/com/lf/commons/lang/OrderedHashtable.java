/*
 * Hashtable that remembers key order in a parallel vector. put, putAll, remove and clear keep both
 * in step; keys and elements enumerate in that order, and keySet, entrySet and values return
 * ordered copies built from it.
 */
package com.lf.commons.lang;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

public class OrderedHashtable <K, V> extends Hashtable <K, V>
 {
  /**
   * Keys in insertion order, each at most once; a key put again moves to the end.
   */
  protected Vector<K> ordercache;

  public OrderedHashtable()
   {
    super();

    ordercache = new Vector<K>(0);
   }

  public OrderedHashtable(int initialCapacity)
   {
    super(initialCapacity);

    ordercache = new Vector<K>(0);
   }

  protected void finalize() throws Throwable
   {
    super.finalize();

    ordercache.removeAllElements();
   }

  public void clear()
   {
    ordercache.removeAllElements();
    super.clear();
   }

  public Enumeration<V> elements()
   {
    return (new Enumeration<V>()
     {
      private int index = 0;

      // Reads the order vector live by index, so changes during enumeration shift the positions it
      // visits.
      public boolean hasMoreElements() { return index < ordercache.size(); }

      public V nextElement()
       {
        if (hasMoreElements())
         {
          V result = OrderedHashtable.super.get(ordercache.elementAt(index));

          index++;

          return result;
         }
        else
          throw (new NoSuchElementException());
       }
     });
   }

  public Set<Map.Entry<K, V>> entrySet()
   {
    @SuppressWarnings ("all")
    OrderedSet<Map.Entry<K, V>> oset = new OrderedSet<Map.Entry<K, V>>();

    // The set holds copies of the entries, so changing it or an entry's value does not change the
    // table.
    for (K next : ordercache)
      oset.addElement(new AbstractMap.SimpleEntry <K, V>(next, super.get(next)));

    return oset;
   }

  public Enumeration<K> keys()
   {
    return (new Enumeration<K>()
     {
      private int index = 0;

      public boolean hasMoreElements() { return index < ordercache.size(); }

      public K nextElement()
       {
        if (hasMoreElements())
         {
          K result = ordercache.elementAt(index);

          index++;

          return result;
         }
        else
          throw (new NoSuchElementException());
       }
     });
   }

  public Set<K> keySet()
   {
    @SuppressWarnings ("all")
    OrderedSet<K> oset = new OrderedSet<K>();

    for (K next : ordercache)
      oset.addElement(next);

    return oset;
   }

  public synchronized V put(K key, V value)
   {
    // Putting a, b, then a again gives the order b, a.
    if (ordercache.contains(key))
      ordercache.removeElement(key);

    ordercache.addElement(key);

    return super.put(key, value);
   }

  public synchronized void putAll(Map<? extends K, ? extends V> t)
   {
    for (Map.Entry<? extends K, ? extends V> e : t.entrySet())
     {
      if (ordercache.contains(e.getKey()))
        ordercache.removeElement(e.getKey());

      ordercache.addElement(e.getKey());
     }

    super.putAll(t);
   }

  public V remove(Object key)
   {
    // Removes the key's single place in the order; an absent key changes nothing.
    ordercache.remove(key);

    return super.remove(key);
   }

  public Collection<V> values()
   {
    @SuppressWarnings ("all")
    Vector<V> coll = new Vector<V>(ordercache.size());

    // Values come out in key order, as a copy detached from the table.
    for (K next : ordercache)
      coll.addElement(super.get(next));

    return coll;
   }
 }
