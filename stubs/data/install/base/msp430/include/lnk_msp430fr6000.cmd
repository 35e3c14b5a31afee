/* Linker command file for MSP430FR6000 (TI tool chain). */
--stack_size=160
--heap_size=160

MEMORY
{
    RAM      : origin = 0x1C00, length = 0x0800
    FLASH    : origin = 0x4400, length = 0xBB80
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
