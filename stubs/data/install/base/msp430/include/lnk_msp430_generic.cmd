/* Linker command file for a generic MSP430 device (TI tool chain). */
--stack_size=160
--heap_size=160

MEMORY
{
    RAM      : origin = 0x0200, length = 0x0200
    FLASH    : origin = 0xC000, length = 0x3FDE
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
