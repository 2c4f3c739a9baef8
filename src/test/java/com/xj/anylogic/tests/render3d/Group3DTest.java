package com.xj.anylogic.tests.render3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.xj.anylogic.engine.internal.render.GroupListCommand;
import com.xj.anylogic.engine.internal.render.LightSource;
import com.xj.anylogic.engine.internal.render.TransformCommand;
import com.xj.anylogic.engine.presentation.Camera3D;
import com.xj.anylogic.engine.presentation.Light3D;
import com.xj.anylogic.engine.presentation.Shape3DGroup;
import com.xj.anylogic.engine.presentation.ShapeRectangle;
import com.xj.anylogic.engine.presentation.ShapeTopLevelPresentationGroup;

class Group3DTest {

	@Test
	void groupWithShapeLightAndCameraRegistersOnceThenSendsOnlyChanges() {
		try (Scene s = new Scene(true)) {
			final Shape3DGroup g = new Shape3DGroup(s.agent, true, 50, 60, 5, 0,
					new ShapeRectangle(true, 0, 0, 0, Color.BLACK, Color.RED, 20, 20, 1, 0));
			final Light3D light = new Light3D(Color.WHITE, Color.GRAY, null, false);
			g.add(light);
			g.add(new Camera3D());
			s.top.add(g);

			s.frame();
			final List<GroupListCommand> registered = s.sent(GroupListCommand.class, c -> true);
			assertEquals(List.of(s.top, g, light), registered.stream().map(GroupListCommand::getOwner).toList());
			assertNotNull(g.get3DElement_xjal());
			assertNotNull(light.get3DElement_xjal());
			s.frame();
			assertTrue(s.sent(GroupListCommand.class, c -> true).isEmpty(), "registered again");
			s.frame();
			assertEquals(List.of(), s.sent, "nothing changed");

			g.setPos(80, 90, 7);
			g.setScale(2);
			light.setVisible(false);
			s.frame();
			assertEquals(2, s.sent.size());
			final TransformCommand t = s.sent(TransformCommand.class, c -> c.getOwner() == g).get(0);
			assertEquals(List.of(80.0, 90.0, 7.0, 2.0, 2.0, 2.0),
					List.of(t.translateX, t.translateY, t.translateZ, (double) t.scaleX, (double) t.scaleY, (double) t.scaleZ));
			assertFalse(s.sent(LightSource.class, c -> c.getOwner() == light).get(0).visible);
		}
	}

	/** A top-level group owned by the experiment, which is no agent, still registers its children. */
	@Test
	void experimentsTopLevelGroupRegistersItsChildren() {
		try (Scene s = new Scene(true)) {
			final ShapeTopLevelPresentationGroup top = new ShapeTopLevelPresentationGroup(s.sim, true, 0, 0, 0, 1);
			final Light3D light = new Light3D(Color.WHITE, Color.GRAY, null, false);
			top.add(light);
			s.sim.top = top;
			Scene.onEdt(() -> {
				s.presentation.setPresentable(s.sim);
				return null;
			});
			s.frame();
			assertEquals(List.of(top, light), s.sent(GroupListCommand.class, c -> true).stream().map(GroupListCommand::getOwner).toList());
		}
	}

	@Test
	void groupIsDrawnAndHitTestedWithItsProjectedScale() {
		try (Scene s = new Scene(false)) {
			final Shape3DGroup g = new Shape3DGroup(s.agent, true, 100, 100, 0, 0,
					new ShapeRectangle(true, 0, 0, 0, Color.RED, Color.RED, 20, 20, 1, 0));
			g.setScale(2);
			// tilted by 60 degrees about both axes: seen from above, it keeps half of its size
			g.setRotationX(Math.PI / 3);
			g.setRotationY(Math.PI / 3);
			s.top.add(g);

			final BufferedImage frame = s.frame();
			assertEquals(Color.RED.getRGB(), frame.getRGB(115, 115));
			assertFalse(frame.getRGB(130, 130) == Color.RED.getRGB());
			assertTrue(g.contains(115, 115));
			assertFalse(g.contains(130, 130));
			assertTrue(s.agent.presentationContains(115, 115));
		}
	}

	@Test
	void topLevelGroupTakesItsAngleAndScale() {
		try (Scene s = new Scene(false)) {
			final ShapeTopLevelPresentationGroup top = new ShapeTopLevelPresentationGroup(s.agent, true, 0, 0, Math.PI / 2, 2,
					new ShapeRectangle(true, 0, 0, 0, Color.RED, Color.RED, 10, 10, 1, 0));
			assertEquals(0, top.getZ());
			// local (7.5, 7.5) turned a quarter and doubled
			assertTrue(top.contains(-15, 15));
			assertFalse(top.contains(15, 15));
		}
	}
}
