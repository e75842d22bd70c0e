// Stand-in for Forge's FMLClientSetupEvent, posted on each mod's bus while loading.
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
