package arc.archive.ca.impl.transform;

import arc.archive.ca.impl.Consumer;

/**
 * TransformFactory produces transform objects 
 * 
 * 
 */
public interface TransformFactory {

  /**
   * the type
   */
  public int type();

  /**
   * get a transform object that tranforms data
   */
  public Transform instantiate(Consumer c);

  /**
   * get a transform object that inverts data
   */
  public Transform inverse(Consumer c);
}
