package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.render.Transform3D;

/**
 * A class that corresponds to camera for a 3D view.
 *
 */
public class Camera3D extends Presentation3DBase {

  private static final long serialVersionUID = -8376002464674787206L;

  private static final double EPSILON = 1e-6;

  /**
   * The camera's x position.
   */
  double x = 0.0;

  /**
   * The camera's y position.
   */
  double y = 300.0;

  /**
   * The camera's z position.
   */
  double z = 300.0;

  /**
   * The camera's rotation about the x axis.
   */
  double rotationX = Math.PI / 4;

  /**
   * The camera's rotation about the z axis.
   */
  double rotationZ = 0.0;

  /**
   * Creates an instance of {@link Camera3D} with default parameters, not attached to any group.
   */
  public Camera3D() {
    // Camera created with no group; its stored position is taken as top-level coordinates.
    super(true);
    group = null;
    update();
  }

  /**
   * Creates {@link Camera3D} out of an existing one.
   *
   * @param camera the other instance to copy parameters from
   */
  public Camera3D(Camera3D camera) {
    this(camera.group, camera.x, camera.y, camera.z, camera.rotationX, camera.rotationZ);
  }

  public Camera3D(Shape3DGroup viewGroup, double x, double y, double z, double rotationX, double rotationZ) {
    this(x, y, z, rotationX, rotationZ);
    group = viewGroup;
  }

  /**
   * Creates {@link Camera3D} with the given parameters.
   *
   * @param x         the x position
   * @param y         the y position
   * @param z         the z position
   * @param rotationX the rotation about the x axis
   * @param rotationZ the rotation about the z axis
   */
  public Camera3D(double x, double y, double z, double rotationX, double rotationZ) {
    super(true);
    this.x = x;
    this.y = y;
    this.z = z;
    this.rotationX = rotationX;
    this.rotationZ = rotationZ;
  }

  /**
   * Returns the camera's x position.
   *
   * @return the camera's x position
   */
  public double getX() {
    return x;
  }

  /**
   * Sets the camera's x position.
   *
   * @param x the camera's x position
   */
  public void setX(double x) {
    this.x = x;
  }

  /**
   * Returns the camera's y position.
   *
   * @return the camera's y position
   */
  public double getY() {
    return y;
  }

  /**
   * Sets the camera's y position.
   *
   * @param y the camera's y position
   */
  public void setY(double y) {
    this.y = y;
  }

  /**
   * Returns the camera's z position.
   *
   * @return the camera's z position
   */
  public double getZ() {
    return z;
  }

  /**
   * Sets the camera's z position.
   *
   * @param z the camera's z position
   */
  public void setZ(double z) {
    this.z = z;
  }

  /**
   * Computes the camera position in top-level coordinates and stores it into the given camera.
   *
   * @return true if the given camera has changed
   */
  final boolean extractCameraState(Camera3D camera, Transform3D mat) {
    double newX;
    double newY;
    double newZ;
    double newRotationX;
    double newRotationZ;

    try {
      if (mat == null) {
        mat = new Transform3D(true);
      } else {
        // The matrix is reset each time, so a reused transform carries no state between calls.
        mat.reset(true);
      }
      mat.rotateUp(getRotationX());
      mat.rotateRight(getRotationZ());
      mat.translate(getX(), getY(), getZ());

      // Falls through to the owner of top-level groups that are not the panel's own root, so
      // nested embedded presentations add up.
      com.xj.anylogic.engine.presentation.Shape root = group;
      while (root != null) {
        double tx = 0, ty = 0, tz = 0;
        double scaleX = 1.0;
        double scaleY = 1.0;
        double scaleZ = 1.0;
        double rotationX = 0;
        double rotationY = 0;

        if (root instanceof Shape3DGroup) {
          final Shape3DGroup group = (Shape3DGroup) root;
          tz = group.getZ();
          scaleZ = group.getScaleZ();
          rotationX = group.getRotationX();
          rotationY = group.getRotationY();

        } else if (root instanceof ShapeEmbeddedObjectPresentation) {
          final ShapeEmbeddedObjectPresentation embeddedObjectPresentation
              = (ShapeEmbeddedObjectPresentation) root;
          tz = embeddedObjectPresentation.getZ();
          scaleZ = embeddedObjectPresentation.getScaleZ();
        }
        scaleX = root.getScaleX();
        scaleY = root.getScaleY();

        // Scaling is applied per axis to the basis vectors and the offset, which scales the
        // already built camera transform into the parent's space.
        if (scaleX != 1.0) {
          mat.rightX *= scaleX;
          mat.offsetX *= scaleX;
          mat.rightY *= scaleX;
          mat.rightZ *= scaleX;
        }
        if (scaleY != 1.0) {
          mat.upY *= scaleY;
          mat.offsetY *= scaleY;
          mat.upX *= scaleY;
          mat.upZ *= scaleY;
        }
        if (scaleZ != 1.0) {
          mat.forwardZ *= scaleZ;
          mat.offsetZ *= scaleZ;
          mat.forwardX *= scaleZ;
          mat.forwardY *= scaleZ;
        }
        mat.rotateUp(rotationX);
        // Rotation about the Y axis
        final double rotA = rotationY;
        // Rotation about Y mixes the right and forward axes; the old right and offset values are
        // saved first because the forward update still needs them.
        if (rotA != 0) {
          final double cos = Math.cos(rotA);
          final double sin = Math.sin(rotA);
          final double rx0 = mat.rightX;
          final double ry0 = mat.rightY;
          final double rz0 = mat.rightZ;
          final double ox0 = mat.offsetX;
          mat.rightX = cos * rx0 + sin * mat.forwardX;
          mat.rightY = cos * ry0 + sin * mat.forwardY;
          mat.rightZ = cos * rz0 + sin * mat.forwardZ;
          mat.offsetX = cos * ox0 + sin * mat.offsetZ;
          mat.forwardX = cos * mat.forwardX - sin * rx0;
          mat.forwardY = cos * mat.forwardY - sin * ry0;
          mat.forwardZ = cos * mat.forwardZ - sin * rz0;
          mat.offsetZ = cos * mat.offsetZ - sin * ox0;
        }
        mat.rotateRight(root.getRotation());
        tx = root.getX();
        ty = root.getY();
        mat.translate(tx, ty, tz);

        if (!(root instanceof ShapeTopLevelPresentationGroup)) {
          root = root.getGroup();
          continue;
        }

        final ShapeTopLevelPresentationGroup topLevelViewGroup = (ShapeTopLevelPresentationGroup) root;
        final Presentable presentable = topLevelViewGroup.getPresentable();
        // Stops at the top-level group whose presentable owns the panel, the coordinate space of
        // the view.
        if (presentable.getPresentation().getPanel().getPresentable() == presentable) {
          break;
        }

        root = topLevelViewGroup.getOwner();
      }

      newX = mat.offsetX;
      newY = mat.offsetY;
      newZ = mat.offsetZ;

      // Pitch comes from the forward vector's Y part against the length of the Y parts of the
      // other axes.
      newRotationX = -Math.atan2(-mat.forwardY, Math.hypot(mat.rightY, mat.upY));

      // Yaw is the angle of the up/right Y parts, shifted by a quarter turn to match the rotationZ
      // convention.
      newRotationZ = Math.PI / 2 + Math.atan2(-mat.upY, -mat.rightY);

    } catch (Exception e) {
      newX = getX();
      newY = getY();
      newZ = getZ();
      newRotationX = getRotationX();
      newRotationZ = getRotationZ();
    }

    // Exact comparison, so any numeric change counts and lets callers skip redundant updates.
    if (newX == camera.x && newY == camera.y && newZ == camera.z
        && newRotationZ == camera.rotationZ && newRotationX == camera.rotationX) {
      return false;
    }

    camera.x = newX;
    camera.y = newY;
    camera.z = newZ;
    camera.rotationX = newRotationX;
    camera.rotationZ = newRotationZ;

    return true;
  }

  /**
   * Returns the camera's rotation about the z axis.
   *
   * @return the camera's rotation about the z axis
   */
  public double getRotationZ() {
    return rotationZ;
  }

  /**
   * Sets the camera's rotation about the z axis.
   *
   * @param radians the camera's rotation about the z axis
   */
  public void setRotationZ(double radians) {
    this.rotationZ = radians;
  }

  /**
   * Returns the camera's rotation about the x axis.
   *
   * @return the camera's rotation about the x axis
   */
  public double getRotationX() {
    return rotationX;
  }

  /**
   * Sets the camera's rotation about the x axis.
   *
   * @param radians the camera's rotation about the x axis
   */
  public void setRotationX(double radians) {
    this.rotationX = radians;
  }

  /**
   * Sets camera position in the scene.
   *
   * @param x x coordinate
   * @param y y coordinate
   * @param z z coordinate
   */
  public void setPos(double x, double y, double z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  /**
   * No effect.
   */
  @Override
  public void update() {
  }

  @Override
  final void setGroup(Shape3DGroup parent) {
    if (parent == group) {
      return;
    }

    group = parent;
  }

  @Override
  final void prepare3D(Panel panel, boolean publicOnly) {
    // Nothing to do
  }

  @Override
  final void refreshState() {
    // Nothing to do
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Camera3D clone() {
    return (Camera3D) super.copyForGroup(null);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof Camera3D)) {
      return false;
    }
    final Camera3D cam = (Camera3D) obj;
    // Fields are compared within 1e-6, so equal cameras can differ slightly; hashCode is not
    // defined here to match this.
    if (!(Math.abs(rotationX - cam.rotationX) < EPSILON)) {
      return false;
    }
    if (!(Math.abs(rotationZ - cam.rotationZ) < EPSILON)) {
      return false;
    }
    if (!(Math.abs(x - cam.x) < EPSILON)) {
      return false;
    }
    if (!(Math.abs(y - cam.y) < EPSILON)) {
      return false;
    }
    if (!(Math.abs(z - cam.z) < EPSILON)) {
      return false;
    }
    return true;
  }

  /**
   * Adds camera properties to clipboard as text.
   */
  public void copyToClipboard() {
    Utilities.copyToClipboard(toString());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("Camera:");
    sb.append(formatNumber(x)).append(',');
    sb.append(formatNumber(y)).append(',');
    sb.append(formatNumber(z)).append(',');
    sb.append(formatNumber(Math.toDegrees(normalizeAngle(rotationX)))).append(',');
    sb.append(formatNumber(Math.toDegrees(normalizeAngle(rotationZ))));
    return sb.toString();
  }

  /**
   * Rounds to two decimals and drops ".0" for whole values, e.g. 12.345 gives "12.35" and 3.0
   * gives "3".
   */
  private static String formatNumber(double n) {
    double rounded = Math.round(n * 100.0) / 100.0;
    int wholeNumber = (int) rounded;
    if (rounded != wholeNumber) {
      return String.valueOf(rounded);
    } else {
      return String.valueOf(wholeNumber);
    }
  }

  /**
   * Maps to (-pi, pi]: 3*pi/2 gives -pi/2 and -pi gives pi.
   */
  private static double normalizeAngle(double a) {
    double aa = a % (Math.PI * 2);
    if (aa > Math.PI) {
      aa = aa - Math.PI * 2;
    } else if (aa <= -Math.PI) {
      aa = aa + Math.PI * 2;
    }
    return aa;
  }
}
