package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.render.CommandBase;
import com.xj.anylogic.engine.internal.render.LightSource;
import com.xj.anylogic.engine.internal.render.PointLightCommand;
import com.xj.anylogic.engine.internal.render.RenderVisitor;
import com.xj.anylogic.engine.internal.render.ShadowToggle;
import com.xj.anylogic.engine.internal.render.SpotLight;
import com.xj.anylogic.engine.internal.render.SpotLightCommand;

import java.awt.Color;
import java.util.Arrays;

/**
 * A light source of a 3D scene. It is added to a {@link Shape3DGroup}; its state is sent to the
 * renderer as a light command, and changes are sent at the next 3D update.
 */
public class Light3D extends Presentation3DBase {

  private static final long serialVersionUID = 2281468349637210945L;

  /**
   * Light with colors only.
   */
  private static final int TYPE_DEFAULT = 0;

  /**
   * Spot light, with spread and falloff.
   */
  private static final int TYPE_SPOT = 1;

  /**
   * Point light, with radius, range, attenuation, intensity and six position parameters.
   */
  private static final int TYPE_POINT = 2;

  private final int type;

  private Color ambientColor;
  private Color diffuseColor;
  private Color specularColor;
  private boolean castShadows;
  private boolean visible = true;

  private double spread;
  private double falloff;

  private double radius;
  private double range;
  private float attenuation;
  private float intensity;

  /**
   * The six parameters of a point light, passed to the renderer as they are.
   */
  private float[] positionParameters = new float[6];

  /**
   * Set when the light command has to be sent again.
   */
  private transient boolean dirtyLight;

  /**
   * Set when the shadow switch has to be sent again.
   */
  private transient boolean dirtyShadows;

  /**
   * Creates a light of the default type.
   *
   * @param ambientColor  the ambient color, null for black
   * @param diffuseColor  the diffuse color, null for black
   * @param specularColor the specular color, null for black
   * @param castShadows   whether the light casts shadows
   */
  public Light3D(Color ambientColor, Color diffuseColor, Color specularColor, boolean castShadows) {
    this(TYPE_DEFAULT, ambientColor, diffuseColor, specularColor, castShadows);
  }

  /**
   * Creates a spot light.
   *
   * @param spread  the spread of the light
   * @param falloff the falloff of the light
   */
  public Light3D(Color ambientColor, Color diffuseColor, Color specularColor, boolean castShadows,
      double spread, double falloff) {
    this(TYPE_SPOT, ambientColor, diffuseColor, specularColor, castShadows);
    this.spread = spread;
    this.falloff = falloff;
  }

  /**
   * Creates a point light.
   *
   * @param positionParameters the six position parameters
   */
  public Light3D(Color ambientColor, Color diffuseColor, Color specularColor, boolean castShadows,
      double radius, double range, float attenuation, float intensity, float... positionParameters) {
    this(TYPE_POINT, ambientColor, diffuseColor, specularColor, castShadows);
    this.radius = radius;
    this.range = range;
    this.attenuation = attenuation;
    this.intensity = intensity;
    setPositionParameters(positionParameters);
  }

  private Light3D(int type, Color ambientColor, Color diffuseColor, Color specularColor, boolean castShadows) {
    // Lights are kept in every mode, like cameras.
    super(true);
    this.type = type;
    this.ambientColor = ambientColor;
    this.diffuseColor = diffuseColor;
    this.specularColor = specularColor;
    this.castShadows = castShadows;
  }

  public boolean isVisible() {
    return visible;
  }

  /**
   * Switches the light on or off.
   */
  public void setVisible(boolean visible) {
    if (this.visible != visible) {
      this.visible = visible;
      dirtyLight = true;
    }
  }

  /**
   * Sets the position parameters of a point light; missing values are 0, extra values are ignored.
   */
  public void setPositionParameters(float... values) {
    float[] p = new float[6];
    System.arraycopy(values, 0, p, 0, Math.min(values.length, p.length));
    if (!Arrays.equals(p, positionParameters)) {
      positionParameters = p;
      dirtyLight = true;
    }
  }

  /**
   * Marks the whole state for sending again.
   */
  @Override
  final void refreshState() {
    dirty = true;
    dirtyLight = true;
    dirtyShadows = true;
  }

  @Override
  final int countMessages() {
    // owner, light and, when shadows are on, the shadow switch
    return super.countMessages() + 1 + (castShadows ? 1 : 0);
  }

  @Override
  final CommandBase[] buildMessages() {
    CommandBase[] messages = super.buildMessages();
    int offset = super.countMessages();
    messages[offset] = createLightMessage();
    if (castShadows) {
      messages[offset + 1] = new ShadowToggle(this, true);
    }
    // a full registration carries the whole state
    dirtyLight = false;
    dirtyShadows = false;
    return messages;
  }

  @Override
  final void flushPending(RenderVisitor visitor) {
    super.flushPending(visitor);
    if (dirtyLight) {
      visitor.visitCommand(createLightMessage());
      dirtyLight = false;
    }
    if (dirtyShadows) {
      visitor.visitCommand(new ShadowToggle(this, castShadows));
      dirtyShadows = false;
    }
  }

  /**
   * Creates the command describing the light.
   */
  private LightSource createLightMessage() {
    switch (type) {
      case TYPE_SPOT:
        return new SpotLightCommand(this, ambientColor, diffuseColor, specularColor, castShadows,
            falloff, spread, visible);
      case TYPE_POINT:
        float[] p = positionParameters;
        return new PointLightCommand(this, ambientColor, diffuseColor, specularColor, castShadows,
            p[0], p[1], p[2], radius, range, attenuation, intensity, p[3], p[4], p[5], visible);
      default:
        return new SpotLight(this, ambientColor, diffuseColor, specularColor, castShadows, visible);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Light3D clone() {
    return (Light3D) copyForGroup(null);
  }
}
