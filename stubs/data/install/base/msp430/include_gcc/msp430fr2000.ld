/* Linker script for MSP430FR2000 (GNU tool chain). */
MEMORY
{
  RAM (rwx)   : ORIGIN = 0x2000, LENGTH = 0x0400
  ROM (rx)    : ORIGIN = 0xC000, LENGTH = 0x3F80
}

SECTIONS
{
  .text : { *(.text*) } > ROM
  .rodata : { *(.rodata*) } > ROM
  .data : { *(.data*) } > RAM AT> ROM
  .bss : { *(.bss*) *(COMMON) } > RAM
}
