/* Linker command file for MSP430FR2000 (TI tool chain). */
--stack_size=160
--heap_size=160

MEMORY
{
    RAM      : origin = 0x2000, length = 0x0400
    FLASH    : origin = 0xC000, length = 0x3F80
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
