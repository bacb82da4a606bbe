package com.esri.a4i.soe.config.atom;

import com.esri.a4i.soe.config.common.ValidationException;

/**
 * Covers the lifecycle of the Atom Processor.
 *
 */
public interface IAtomProcessor {

  /**
   * Processes the Atom documents.
   *
   * @throws com.esri.a4i.soe.config.common.ValidationException
   */
  void process() throws ValidationException;
}
