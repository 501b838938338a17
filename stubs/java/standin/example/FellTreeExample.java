// Stand-in host example (not part of the mod): fells a small oak with the mods loaded by standin.Launch (see README).
package standin.example;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import ht.treechop.TreeChop;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;

/** The host's part only: a server, a natural oak, a survival player breaking its lowest log, ticks, and what happened. */
public final class FellTreeExample {
    private FellTreeExample() {}

    public static void main(String[] args) {
        MinecraftServer server = new MinecraftServer();
        server.startServer();
        ServerLevel level = server.getLevel(Level.OVERWORLD);

        // Ground, a 5-log oak trunk at (0,64,0) and a leaf crown (distance = steps to the nearest log).
        for (int x = -4; x <= 4; x++)
            for (int z = -4; z <= 4; z++) {
                level.setBlock(new BlockPos(x, 62, z), Blocks.DIRT.defaultBlockState(), 2);
                level.setBlock(new BlockPos(x, 63, z), Blocks.GRASS_BLOCK.defaultBlockState(), 2);
            }
        for (int y = 64; y <= 68; y++) level.setBlock(new BlockPos(0, y, 0), Blocks.OAK_LOG.defaultBlockState(), 2);
        int leaves = 0;
        for (int y = 66; y <= 69; y++) {
            int r = y <= 67 ? 2 : 1;
            for (int x = -r; x <= r; x++)
                for (int z = -r; z <= r; z++) {
                    boolean corner = Math.abs(x) == r && Math.abs(z) == r;
                    if (x == 0 && z == 0 && y <= 68 || corner && (r == 2 || y == 69)) continue;
                    int distance = Math.abs(x) + Math.abs(z) + Math.max(0, y - 68);
                    level.setBlock(new BlockPos(x, y, z), Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.DISTANCE, distance), 2);
                    leaves++;
                }
        }
        System.out.println("Grew an oak at (0,64,0): 5 logs, " + leaves + " leaves.");

        // A survival player three blocks east, looking west at the trunk; TreeChop's chopping is off for them.
        ServerPlayer player = new ServerPlayer(level, "Lumberjack");
        server.getPlayerList().addPlayer(player);
        player.gameMode.changeGameModeForPlayer(GameType.SURVIVAL);
        player.setPos(3.5, 64, 0.5);
        player.setYRot(90);
        player.setXRot(10);
        TreeChop.setChoppingEnabled(player.getUUID(), false);

        BlockPos lowest = new BlockPos(0, 64, 0);
        System.out.println("Player breaks the lowest log " + lowest + ": " + (player.gameMode.destroyBlock(lowest) ? "broken" : "not broken"));
        for (int tick = 0; tick < 40; tick++) server.tickServer();

        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        System.out.println("After 40 ticks: " + container.getAllSubLevels().size() + " sub-level(s), "
                + level.itemEntities().size() + " item entit(ies) in the world.");
        for (ServerSubLevel sub : container.getAllSubLevels()) {
            BoundingBox3ic box = sub.getPlot().getBoundingBox();
            int blocks = 0;
            for (int x = box.minX(); x <= box.maxX(); x++)
                for (int y = box.minY(); y <= box.maxY(); y++)
                    for (int z = box.minZ(); z <= box.maxZ(); z++) if (!level.getBlockState(new BlockPos(x, y, z)).isAir()) blocks++;
            Pose3d pose = sub.logicalPose();
            System.out.printf("  sub-level %s: %d blocks, position (%.3f, %.3f, %.3f), orientation (%.4f, %.4f, %.4f, %.4f)%n",
                    sub.getUniqueId(), blocks, pose.position().x(), pose.position().y(), pose.position().z(),
                    pose.orientation().x(), pose.orientation().y(), pose.orientation().z(), pose.orientation().w());
        }
        server.stopServer();
    }
}
