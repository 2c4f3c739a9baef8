/*
 * Base for chart data: subclasses increment version on each change, and update is a hook that does
 * nothing here.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.internal.support.FormatterBase;

import java.io.Serializable;

public class ChartItem extends FormatterBase implements Serializable {
  private static final long serialVersionUID = -6143680076835645392L;
  protected long version = 0;

  public void update() {}
  public long getVersion()
  {
    return version;
  }
}
