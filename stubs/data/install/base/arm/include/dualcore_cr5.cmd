/* Linker command file for the Cortex R core of DUALCORE (TI and TICLANG tool chains). */
--retain=g_pfnVectors
--stack_size=512
--heap_size=0

MEMORY
{
    FLASH (RX) : origin = 0x00000000, length = 0x00200000
    SRAM (RWX) : origin = 0x08000000, length = 0x00040000
}

SECTIONS
{
    .intvecs : > 0x00000000
    .text    : > FLASH
    .const   : > FLASH
    .cinit   : > FLASH
    .bss     : > SRAM
    .data    : > SRAM
    .stack   : > SRAM
}
