/* Linker command file for MSP430F0100 (TI tool chain). */
--stack_size=160
--heap_size=160

MEMORY
{
    RAM      : origin = 0x0200, length = 0x0080
    FLASH    : origin = 0xF000, length = 0x0FDE
    RESET    : origin = 0xFFFE, length = 0x0002
}

SECTIONS
{
    .text    : {} > FLASH
    .const   : {} > FLASH
    .cinit   : {} > FLASH
    .bss     : {} > RAM
    .data    : {} > RAM
    .stack   : {} > RAM (HIGH)
    .reset   : {} > RESET
}
