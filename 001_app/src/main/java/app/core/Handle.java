/*
 * Interface for objects that can be reset and expose a Delegate and label.
 */
package app.core;

import delegate.Delegate;

public interface Handle {

  public void reset();

  public abstract Delegate getDelegate();

  public abstract String getLabel();

}
