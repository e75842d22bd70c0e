// Stand-in for Forge's FMLCommonSetupEvent, posted on each mod's bus while loading.
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
