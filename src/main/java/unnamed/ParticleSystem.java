/*
 * Burst of 50 particles spawned at one point, each given a random angle from 0 to 359. Each render
 * call moves every particle by Physics offsets from its range and duration, draws it as a white
 * square, counts its duration down and removes it once that reaches 2 or less.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ParticleSystem {
    Vector particles;
    byte[] particleSizes = {2, 3, 4};
    private int particleCount = 50;

    public ParticleSystem(int unused, int x, int y) {
        particles = new Vector();
        for (int index = 0; index < particleCount; index++) {
            particles.addElement(
                new SpawnPoint(this, x, y, MathUtil.randomInt(360)));
        }
    }

    public final void render(Graphics graphics) {
        if (particles == null) {
            return;
        }

        // 16777215 is 0xFFFFFF, white.
        graphics.setColor(16777215);

        // 遍历副本：到期的粒子从 particles 中移除时不会跳过下一个
        Vector snapshot = new Vector();
        for (int index = 0; index < particles.size(); index++) {
            snapshot.addElement(particles.elementAt(index));
        }
        Enumeration enumeration = snapshot.elements();

        while (enumeration.hasMoreElements()) {
            SpawnPoint spawn = (SpawnPoint) enumeration.nextElement();

            spawn.x += Physics.offsetX(spawn.range, spawn.duration);
            spawn.y += Physics.offsetY(spawn.range, spawn.duration);

            graphics.fillRect(
                spawn.x,
                spawn.y,
                spawn.owner.particleSizes[spawn.kind],
                spawn.owner.particleSizes[spawn.kind]);

            // Particles only advance and expire while render is being called.
            spawn.duration--;

            if (spawn.duration <= 2) {
                particles.removeElementAt(
                    particles.indexOf(spawn));
            }
        }
    }
}
