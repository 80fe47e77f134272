package com.elravo.fzmobile.fzview.observer;

import com.elravo.fzmobile.common.Observable;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Helper class for implementing observer pattern.
 *
 * <p>You put observers inside it and call its methods to notify them.
 */
public class BaseObservable<T> implements Observable<T> {

  /**
   * Copy-on-write lets notifications iterate a snapshot while observers are added or removed, with
   * no ConcurrentModificationException.
   */
  private Set<T> observers = new CopyOnWriteArraySet<T>();


  /**
   * Adding is a no-op for an observer that is already present.
   */
  public void addObserver(T observer) {
    if (!observers.contains(observer)) {
      observers.add(observer);
    }
  }

  public void removeObserver(T observer) {
    if (observers.contains(observer)) {
      observers.remove(observer);
    }
  }

  public Set<T> getObservers() {
    return observers;
  }
}
