// Stand-in for Minecraft's net.minecraft.world.level.block.ChestBlock, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.level.block;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A chest. Two chests side by side facing the same way form a double chest: the LEFT half's partner is
 * clockwise of its facing, the RIGHT half's counter-clockwise.
 */
public class ChestBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<ChestType> TYPE = BlockStateProperties.CHEST_TYPE;
    private static final VoxelShape SHAPE = Block.box(1.0, 0.0, 1.0, 15.0, 14.0, 15.0);

    public ChestBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(TYPE, ChestType.SINGLE));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only FACING and TYPE are registered here; Minecraft's chest also has a WATERLOGGED
        // property.
        builder.add(FACING, TYPE);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) {
        // Every chest gets this one box in this stub, whereas in Minecraft each half of a double
        // chest has a shape that reaches across to its partner.
        return SHAPE;
    }

    public static Direction getConnectedDirection(BlockState state) {
        Direction facing = state.getValue(FACING);
        return state.getValue(TYPE) == ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise();
    }

    /** Faces the placer; joins a single chest beside it that faces the same way (not when sneaking). */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = context.getHorizontalDirection().getOpposite();
        ChestType type = ChestType.SINGLE;
        // While sneaking, this stub always places a single chest; Minecraft instead tries to join
        // the chest on the clicked side.
        if (!context.isSecondaryUseActive()) {
            Level level = context.getLevel();
            BlockPos pos = context.getClickedPos();
            if (isSingleChestFacing(level.getBlockState(pos.relative(facing.getClockWise())), facing)) {
                type = ChestType.LEFT;
            } else if (isSingleChestFacing(level.getBlockState(pos.relative(facing.getCounterClockWise())), facing)) {
                type = ChestType.RIGHT;
            }
        }
        return defaultBlockState().setValue(FACING, facing).setValue(TYPE, type);
    }

    private boolean isSingleChestFacing(BlockState state, Direction facing) {
        return state.is(this) && state.getValue(TYPE) == ChestType.SINGLE && state.getValue(FACING) == facing;
    }

    /** A placed half turns its single neighbour into the other half. */
    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        if (state.getValue(TYPE) == ChestType.SINGLE) return;
        BlockPos partnerPos = pos.relative(getConnectedDirection(state));
        BlockState partner = level.getBlockState(partnerPos);
        if (isSingleChestFacing(partner, state.getValue(FACING))) {
            level.setBlock(partnerPos, partner.setValue(TYPE, state.getValue(TYPE).getOpposite()), 3);
        }
    }

    /** Broken: the contents spill and the other half becomes a single chest. */
    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (newState.is(this)) return;
        if (level.getBlockEntity(pos) instanceof ChestBlockEntity chest) {
            Containers.dropContents(level, pos, chest);
        }
        if (state.getValue(TYPE) != ChestType.SINGLE) {
            BlockPos partnerPos = pos.relative(getConnectedDirection(state));
            BlockState partner = level.getBlockState(partnerPos);
            if (partner.is(this) && partner.getValue(TYPE) == state.getValue(TYPE).getOpposite()) {
                level.setBlock(partnerPos, partner.setValue(TYPE, ChestType.SINGLE), 3);
            }
        }
    }

    /** Opens the chest (both halves of a double chest) for the player. */
    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        // This stub opens the chest even when something blocks it; in Minecraft a solid block
        // above or a cat sitting on it keeps it shut.
        Container container = getContainer(this, state, level, pos, false);
        if (container == null) return InteractionResult.PASS;
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> container.getContainerSize() > ChestBlockEntity.CONTAINER_SIZE
                ? ChestMenu.sixRows(id, inventory, container)
                : ChestMenu.threeRows(id, inventory, container), getName()));
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity != null && blockEntity.triggerEvent(id, param);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ChestBlockEntity(pos, state);
    }

    /** The chest's slots: 27 for a single chest, 54 (right half first) for a double chest. */
    @Nullable
    public static Container getContainer(ChestBlock chest, BlockState state, Level level, BlockPos pos, boolean override) {
        // The override argument is ignored here; in Minecraft, passing true returns the container
        // even for a blocked chest.
        if (!(level.getBlockEntity(pos) instanceof ChestBlockEntity self)) return null;
        ChestType type = state.getValue(TYPE);
        if (type == ChestType.SINGLE) return self;
        BlockPos partnerPos = pos.relative(getConnectedDirection(state));
        BlockState partnerState = level.getBlockState(partnerPos);
        if (!partnerState.is(chest) || partnerState.getValue(TYPE) != type.getOpposite()
                || !(level.getBlockEntity(partnerPos) instanceof ChestBlockEntity partner)) {
            return self;
        }
        return type == ChestType.RIGHT ? new CompoundContainer(self, partner) : new CompoundContainer(partner, self);
    }
}
