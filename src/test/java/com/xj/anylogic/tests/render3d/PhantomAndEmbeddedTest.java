package com.xj.anylogic.tests.render3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.xj.anylogic.engine.internal.render.CommandBase;
import com.xj.anylogic.engine.internal.render.GroupListCommand;
import com.xj.anylogic.engine.internal.render.PointNode;
import com.xj.anylogic.engine.internal.render.TargetCommand;
import com.xj.anylogic.engine.internal.render.TargetPresentationCommand;
import com.xj.anylogic.engine.internal.render.TransformCommand;
import com.xj.anylogic.engine.presentation.Shape3DGroup;
import com.xj.anylogic.engine.presentation.Shape3DPhantom;
import com.xj.anylogic.engine.presentation.ShapeEmbeddedObjectPresentation;
import com.xj.anylogic.engine.presentation.ShapeRectangle;
import com.xj.anylogic.engine.presentation.ShapeTopLevelPresentationGroup;

class PhantomAndEmbeddedTest {

	private static ShapeRectangle redSquare() {
		return new ShapeRectangle(true, 0, 0, 0, Color.RED, Color.RED, 20, 20, 1, 0);
	}

	/**
	 * Returns the first part of the registration with the given type; it throws
	 * NoSuchElementException if there is none.
	 */
	private static <T> T part(final GroupListCommand registration, final Class<T> type) {
		final List<CommandBase> parts = Arrays.asList(registration.parts);
		return type.cast(parts.stream().filter(type::isInstance).findFirst().orElseThrow());
	}

	@Test
	void phantomPlacesAShapeIn3D() {
		try (Scene s = new Scene(true)) {
			final Shape3DGroup inner = new Shape3DGroup(s.agent, true, 0, 0, 0, 0, redSquare());
			final Shape3DPhantom phantom = new Shape3DPhantom(true, 100, 50, 10, 0, inner);
			phantom.setRotationX(0.5);
			s.top.add(phantom);

			s.frame();
			assertNotNull(inner.get3DElement_xjal());
			final GroupListCommand reg = s.sent(GroupListCommand.class, c -> c.getOwner() == phantom).get(0);
			// The phantom registers under the top group, with its position, its rotation about X
			// and a link to the inner 3D group as parts.
			assertSame(s.top, part(reg, TargetPresentationCommand.class).target);
			assertEquals(List.of(100.0, 50.0, 10.0), List.of(part(reg, TransformCommand.class).translateX,
					part(reg, TransformCommand.class).translateY, part(reg, TransformCommand.class).translateZ));
			// The rotation about X travels as the x of a point part.
			assertEquals(0.5, part(reg, PointNode.class).x);
			assertSame(inner, part(reg, TargetCommand.class).target);

			// a plain 2D shape in its place: the link to the 3D group is cleared, the shape is drawn at the phantom
			phantom.setShape(redSquare());
			// The square spans 0..20 from the phantom at (100, 50), so (110, 60) lies inside it.
			assertEquals(Color.RED.getRGB(), s.frame().getRGB(110, 60));
			assertNull(s.sent(TargetCommand.class, c -> c.getOwner() == phantom).get(0).target);
			assertTrue(s.agent.presentationContains(110, 60));
		}
	}

	@Test
	void embeddedPresentationFollowsItsAgent() {
		try (Scene s = new Scene(true)) {
			// A second agent, whose presentation is its own top group, is shown inside the first.
			final Scene.Agent3D inner = new Scene.Agent3D(s.sim.getEngine());
			final ShapeTopLevelPresentationGroup innerTop = new ShapeTopLevelPresentationGroup(inner, true, 0, 0, 0, 1, redSquare());
			inner.top = innerTop;
			final ShapeEmbeddedObjectPresentation embedded = new ShapeEmbeddedObjectPresentation(s.agent, true, 200, 100, 0, 0, true, inner);
			s.top.add(embedded);

			// Embedded at (200, 100), the inner square covers 200..220 by 100..120.
			assertEquals(Color.RED.getRGB(), s.frame().getRGB(210, 110));
			assertTrue(s.agent.presentationContains(210, 110));
			final GroupListCommand reg = s.sent(GroupListCommand.class, c -> c.getOwner() == innerTop).get(0);
			assertSame(embedded, part(reg, TargetPresentationCommand.class).target);

			embedded.setPos(250, 120, 3);
			s.frame();
			final TransformCommand moved = s.sent(TransformCommand.class, c -> c.getOwner() == embedded).get(0);
			assertEquals(List.of(250.0, 120.0, 3.0), List.of(moved.translateX, moved.translateY, moved.translateZ));

			// the agent moves into another embedded presentation: its top group follows it in the renderer
			final ShapeEmbeddedObjectPresentation other = new ShapeEmbeddedObjectPresentation(s.agent, true, 0, 200, 0, 0, true, inner);
			s.top.add(other);
			s.frame();
			// Showing the agent in a second embedded presentation detaches it from the first and
			// re-targets its top group.
			assertNull(embedded.getEmbeddedObject());
			assertSame(other, s.sent(TargetPresentationCommand.class, c -> c.getOwner() == innerTop).get(0).target);
		}
	}
}
